/*
 * Lists fixed model files. Each entry has a local name, a source pinned to one revision, an
 * expected byte count and a SHA-256 digest.
 */
package se.dorrolio.app.test.speech

object Files {
    /**
     * Uses the constructor directly with repo, revision and path spelled out. The entries below go
     * through the ort and whisper helpers instead.
     */
    val FEATURES = ModelFile(
        "nemo128.onnx",
        "KlangAI/pianissimo-sv-onnx",
        "63730c6021234f26b9bbae9a07a04fec39e7a52e",
        "nemo128.onnx",
        138_824,
        "5b4a84c52eeaa615dc46d781cc7e4598f9b432184831d57493c48adcd01371a9",
    )
    /**
     * These are two encoder variants. The int8 file is about 129 MB larger than the int4 one.
     */
    val ENCODER_INT8 = ort(
        "encoder-model.klang-int8.ort", 642_997_904,
        "1410c0620c31530b4a69a4bd1c42fdb5c3712624f26c3de322cc56d684bcc3a0",
    )
    val ENCODER_INT4 = ort(
        "encoder-model.klang-int4.ort", 513_748_648,
        "16e104276cc4c350238db581eb476b54758243d888690abf3387f5f81d1a09e0",
    )
    val DECODER = ort(
        "decoder_joint-model.q4.ort", 18_314_224,
        "a4eaa7b08a0e2eeecf7dfdb4e6d575288bafa2feba38c05cbe6939fd9392b7ac",
    )
    /**
     * The vocabulary text file goes through ort like the model files.
     */
    val VOCABULARY = ort(
        "vocab.txt", 93_939,
        "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d",
    )

    val WHISPER_ENCODER = whisper("whisper-encoder.onnx",
        "onnx/encoder_model_quantized.onnx", 10_072_852,
        "66275d2dfcc10c2b875e470896ecbf5aa121551d993e299627c21b27beda2bee")

    val WHISPER_DECODER = whisper("whisper-decoder.onnx",
        "onnx/decoder_model_quantized.onnx", 109_490_692,
        "cfed2716e70b1537fa8430b557dc22609eebad8b0ee0264a668b6bbbe21c1c9e")

    val WHISPER_VOCABULARY = whisper("whisper-vocab.json", "vocab.json", 1_036_584,
        "50d6a919f0a0601d56a04eb583c780d18553aa388254ba3158eb6a00f13e2c1a")
}
