/*
 * Describes the speech model variants with their file sets and download sizes, and chooses which
 * ones a device may use and which to recommend.
 */
package se.dorrolio.app.test.speech

/**
 * Modellvarianter med minneskrav och de filer som behöver hämtas.
 */
enum class Variant(val id: String, val label: String, val model: String, val minMemoryMb: Long, val recommendedMemoryMb: Long, own: List<ModelFile>) {
    STANDARD("standard", "Standard", "Klang Pianissimo, 8 bitar", 5000, 7000, listOf(Files.ENCODER_INT8, Files.DECODER, Files.FEATURES, Files.VOCABULARY)),
    COMPACT("compact", "Kompakt", "Klang Pianissimo, 4 bitar", 3400, 3400, listOf(Files.ENCODER_INT4, Files.DECODER, Files.FEATURES, Files.VOCABULARY)),
    LIGHT("light", "Enkel", "KB-Whisper Tiny", 0, 0, emptyList());

    /**
     * Each variant also gets the three shared Whisper files, so LIGHT consists of only those.
     */
    val files: List<ModelFile> = own + listOf(Files.WHISPER_ENCODER, Files.WHISPER_DECODER, Files.WHISPER_VOCABULARY)

    val bytes: Long = files.sumOf { it.bytes }

    companion object {
        /**
         * A null or unknown id gives null.
         */
        fun of(id: String?): Variant? = entries.firstOrNull { it.id == id }

        /** Varianter som enheten klarar. Utan 64 bitar finns bara den enkla. */
        fun choices(memoryMb: Long, is64Bit: Boolean): List<Variant> =
            entries.filter { it == LIGHT || (is64Bit && memoryMb >= it.minMemoryMb) }

        fun recommended(memoryMb: Long, is64Bit: Boolean): Variant {
            val eligible = choices(memoryMb, is64Bit)
            // Entries run largest first, so this picks the first eligible one whose recommended
            // memory fits; LIGHT needs 0. Example: 6000 MB on 64-bit gives COMPACT, since STANDARD
            // needs 7000.
            return eligible.first { memoryMb >= it.recommendedMemoryMb }
        }
    }
}
