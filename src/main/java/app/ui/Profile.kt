package app.ui

/**
 * A profile as the screens show it: an offer, a liker or a match.
 */
interface Profile {
    val name: String
    val age: Int
    val photoUri: String
    /**
     * Entries may be null here; Candidate narrows the list to non-null entries.
     */
    val photoUris: List<String?>?
    val description: String?
    val distance: Float
}

/**
 * An offer's profile, whose photo list holds no empty entries.
 */
interface Candidate : Profile {
    override val photoUris: List<String>?
}
