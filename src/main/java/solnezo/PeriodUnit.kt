/*
 * Maps ISO 8601 duration-style unit letters to plural string resources and turns a period string
 * into a readable phrase. parsePeriod splits the string into (unit, count) pairs. toDisplayString
 * sorts those pairs with compareByOrder and joins them through each unit's plural resource.
 * findByChar resolves every unit letter, so parsing depends on the symbols declared on the
 * constants.
 */
package solnezo

import fi.jalriria.localdating.R
import android.content.res.Resources

import java.text.ParseException

import android.util.Pair

enum class PeriodUnit(val symbol: Char, val pluralRes: Int, val singularRes: Int) {
    YEARS('y', R.plurals.solnezo_periods_full_years, R.string.solnezo_single_period_unit_year),

    @Suppress("kotlin:S6513")
    MONTHS('m', R.plurals.solnezo_periods_full_months, R.string.solnezo_single_period_unit_month),
    WEEKS('w', R.plurals.solnezo_periods_full_weeks, R.string.solnezo_single_period_unit_week),
    DAYS('d', R.plurals.solnezo_periods_full_days, R.string.solnezo_single_period_unit_day),

    @Suppress("kotlin:S6513")
    HOURS('h', R.plurals.solnezo_periods_full_hours, R.string.solnezo_single_period_unit_hour, true),

    @Suppress("kotlin:S6513")
    MINUTES('m', R.plurals.solnezo_periods_full_minutes, R.string.solnezo_single_period_unit_minute, true),
    SECONDS('s', R.plurals.solnezo_periods_full_seconds, R.string.solnezo_single_period_unit_second, true);

    // The time-unit flag is accepted but not kept.
    constructor(symbol: Char, pluralRes: Int, singularRes: Int, isTimeUnit: Boolean) : this(symbol, pluralRes, singularRes)

    /**
     * Statics.
     */

    companion object {

        /**
         * Describes the sorted period components in a human-readable string.
         * For example, PnYnW should become like '1 year, 2 months and 1 week'
         *
         * @param resources context resources to pluralize string
         * @param period    input period
         * @param spellOne  if true, then numbers will be explicitly written for '1' (for example 'one year')
         * @return human-readable period string.
         */
        @Suppress("kotlin:S3776")
        fun toDisplayString(resources: Resources, period: String?, spellOne: Boolean = false): String {
            // Null or empty input returns "Undefined" without reaching parsePeriod; any other
            // string not starting with p still throws ParseException.
            if (period == null || period.isEmpty()) {
                return "Undefined"
            }
            val components = parsePeriod(period)

            // sorting
            components.sortWith { output1: Pair<PeriodUnit, Int>, output2: Pair<PeriodUnit, Int> -> compareByOrder(output1, output2) }
            val sb = StringBuilder()
            var i = 0
            while (i < components.size) {
                // Three components give "a, b and c", two give "a and b", and a single component
                // gets no separator.
                if (i > 0) {
                    if (i + 1 < components.size) {
                        sb.append(", ")
                    } else {
                        sb.append(" and ")
                    }
                }
                val output = components[i]
                val num = output.second
                // spellOne only adds the word; the plural string still receives num as its format
                // argument.
                if (spellOne && num == 1) {
                    sb.append("one ")
                }
                sb.append(String.format(resources.getQuantityString(output.first.pluralRes, num), num))
                ++i
            }
            return sb.toString()
        }

        private fun compareByOrder(o1: Pair<PeriodUnit, Int>, o2: Pair<PeriodUnit, Int>): Int {
            // Ordinal order is declaration order, so larger units such as YEARS sort before
            // smaller ones.
            return o1.first.ordinal.compareTo(o2.first.ordinal)
        }


        @Suppress("kotlin:S3776")
        @Throws(ParseException::class)
        fun parsePeriod(period: String?): MutableList<Pair<PeriodUnit, Int>> {
            // The leading P is required in either case, and the pre-increment loop below starts at
            // index 1 to skip it.
            if (period == null || period.isEmpty() || Character.toLowerCase(period[0]) != 'p') {
                throw ParseException("Unable to parse string $period", 0)
            }
            val output: MutableList<Pair<PeriodUnit, Int>> = ArrayList()
            var i = 0
            while (++i < period.length) {
                // T separators between date and time parts are skipped.
                if (Character.toLowerCase(period[i]) == 't') {
                    continue
                }
                var j = i
                // The j + 1 bound stops the scan on the last character, so a trailing number with
                // no unit letter, as in P5, is dropped.
                while (j + 1 < period.length && Character.isDigit(period[j])) {
                    j++
                }
                if (i != j) {
                    val num = period.substring(i, j)
                    // For P1Y2W, "1" is read with Y as YEARS, then "2" is read with W as WEEKS,
                    // giving [(YEARS,1),(WEEKS,2)]. An unknown letter drops its number, and an
                    // over-large number makes toInt throw NumberFormatException.
                    val timeUnit = findByChar(period[j])
                    if (timeUnit != null) {
                        output.add(Pair(timeUnit, num.toInt()))
                    }
                    // Moving i onto the unit letter lets the next pre-increment step past it.
                    i = j
                }
            }
            return output
        }


        private fun findByChar(c: Char): PeriodUnit? {
            // The match ignores case and returns the first constant in declaration order whose
            // symbol matches.
            val lc = c.lowercaseChar()
            return PeriodUnit.values().find {
                it.symbol.lowercaseChar() == lc
            }
        }
    }
}
