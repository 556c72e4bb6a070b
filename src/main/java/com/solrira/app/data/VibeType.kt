package com.solrira.app.data

/** The musical vibes [MusicVibe] sorts tracks into. */
enum class VibeType {
    /**
     * Entries keep declaration order in values() and ordinal, so reordering them changes both.
     */
    BOLLYWOOD_HINDI,
    PUNJABI,
    SOUTH_ASIAN,
    K_POP,
    J_POP_ANIME,
    LO_FI_CHILL,
    PHONK_EDM,
    HIP_HOP_RAP,
    ROCK_METAL,
    MAINSTREAM_POP,
    GENERAL,
}
