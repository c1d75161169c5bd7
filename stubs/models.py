# Stand-in speech models, since the real weights can't be fetched on these machines. Writes small
# ONNX graphs with the input and output names, types and shapes that PianissimoEngine and
# WhisperEngine read, with small fixed random weights, so that different audio gives different
# tokens, plus the two vocabularies in the formats that the engines parse. Silence gives no tokens.
# StandInModels.kt runs this, turns the Pianissimo graphs into ORT files and pads each file to the
# byte count that Files pins. Usage: python3 models.py FOLDER
import json
import os
import sys

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

FOLDER = sys.argv[1]
SYLLABLES = [c + v for c in "bdfghjklmnprstv" for v in "aeiouyåäö"]
FRAME = 2560  # samples per feature frame
CHANNELS = 8  # feature channels
WIDTH = 16  # encoder width
HIDDEN = 8  # Whisper encoder width
VOCAB = 8193  # Pianissimo tokens, BLANK last
DURATIONS = 5


def const(name, value):
    return helper.make_node("Constant", [], [name], value=numpy_helper.from_array(np.asarray(value), name))


def write(name, nodes, inputs, outputs):
    graph = helper.make_graph(nodes, name, inputs, outputs)
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 17)], ir_version=8)
    save(model, os.path.join(FOLDER, name))


def tensor(name, kind, shape):
    return helper.make_tensor_value_info(name, kind, shape)


def features():
    # Mean absolute level of CHANNELS slices of each FRAME, as log(1 + 1e4 * level): 0 in silence.
    # The waveform is cut to whole frames first.
    write("nemo128.onnx", [
        const("frame", np.array([FRAME], np.int64)),
        helper.make_node("Shape", ["waveforms"], ["shape"]),
        const("second", np.array([1], np.int64)),
        helper.make_node("Gather", ["shape", "second"], ["count"], axis=0),
        helper.make_node("Div", ["count", "frame"], ["whole_frames"]),
        helper.make_node("Mul", ["whole_frames", "frame"], ["end"]),
        const("start", np.array([0], np.int64)),
        helper.make_node("Slice", ["waveforms", "start", "end", "second"], ["trimmed"]),
        const("whole", np.array([1, -1, CHANNELS, FRAME // CHANNELS], np.int64)),
        helper.make_node("Reshape", ["trimmed", "whole"], ["cut"]),
        helper.make_node("Abs", ["cut"], ["level"]),
        helper.make_node("ReduceMean", ["level"], ["mean"], axes=[3], keepdims=0),
        const("gain", np.float32(1e4)), helper.make_node("Mul", ["mean", "gain"], ["loud"]),
        const("one", np.float32(1)), helper.make_node("Add", ["loud", "one"], ["shifted"]),
        helper.make_node("Log", ["shifted"], ["frames"]),
        helper.make_node("Transpose", ["frames"], ["features"], perm=[0, 2, 1]),
        helper.make_node("Div", ["waveforms_lens", "frame"], ["features_lens"]),
    ], [tensor("waveforms", TensorProto.FLOAT, [1, "n"]), tensor("waveforms_lens", TensorProto.INT64, [1])],
        [tensor("features", TensorProto.FLOAT, [1, CHANNELS, "t"]), tensor("features_lens", TensorProto.INT64, [1])])


def encoder(name, seed):
    weights = np.random.RandomState(seed).normal(0, 0.3, (CHANNELS, WIDTH)).astype(np.float32)
    write(name, [
        helper.make_node("Transpose", ["audio_signal"], ["rows"], perm=[0, 2, 1]),
        const("weights", weights), helper.make_node("MatMul", ["rows", "weights"], ["mixed"]),
        helper.make_node("Tanh", ["mixed"], ["squashed"]),
        helper.make_node("Transpose", ["squashed"], ["outputs"], perm=[0, 2, 1]),
        helper.make_node("Identity", ["length"], ["encoded_lengths"]),
    ], [tensor("audio_signal", TensorProto.FLOAT, [1, CHANNELS, "t"]), tensor("length", TensorProto.INT64, [1])],
        [tensor("outputs", TensorProto.FLOAT, [1, WIDTH, "t"]), tensor("encoded_lengths", TensorProto.INT64, [1])])


def decoder():
    random = np.random.RandomState(3)
    size = VOCAB + DURATIONS
    weights = random.normal(0, 2, (WIDTH, size)).astype(np.float32)
    weights[:, VOCAB:] = 0
    bias = np.zeros(size, np.float32)
    bias[VOCAB - 1] = 1  # BLANK wins in silence
    bias[VOCAB + 1] = 100  # one frame a step
    nudge = random.normal(0, 1e-7, (1, size)).astype(np.float32)
    state = [1, 1, 640]
    write("decoder_joint-model.q4.onnx", [
        const("flat", np.array([1, WIDTH], np.int64)),
        helper.make_node("Reshape", ["encoder_outputs", "flat"], ["frame"]),
        const("weights", weights), helper.make_node("MatMul", ["frame", "weights"], ["scores"]),
        const("bias", bias), helper.make_node("Add", ["scores", "bias"], ["biased"]),
        helper.make_node("Cast", ["targets"], ["previous"], to=TensorProto.FLOAT),
        helper.make_node("ReduceMean", ["input_states_1"], ["memory"], keepdims=0),
        helper.make_node("Add", ["previous", "memory"], ["context"]),
        const("nudge", nudge), helper.make_node("Mul", ["context", "nudge"], ["nudged"]),
        helper.make_node("Add", ["biased", "nudged"], ["outputs"]),
        helper.make_node("ReduceMean", ["frame"], ["level"], keepdims=0),
        const("keep", np.float32(0.9)),
        helper.make_node("Mul", ["input_states_1", "keep"], ["kept_1"]),
        helper.make_node("Add", ["kept_1", "level"], ["output_states_1"]),
        helper.make_node("Mul", ["input_states_2", "keep"], ["kept_2"]),
        helper.make_node("Add", ["kept_2", "level"], ["output_states_2"]),
    ], [tensor("encoder_outputs", TensorProto.FLOAT, [1, WIDTH, 1]), tensor("targets", TensorProto.INT32, [1, 1]),
        tensor("target_length", TensorProto.INT32, [1]),
        tensor("input_states_1", TensorProto.FLOAT, [2] + state[1:]), tensor("input_states_2", TensorProto.FLOAT, [2] + state[1:])],
        [tensor("outputs", TensorProto.FLOAT, [1, size]),
         tensor("output_states_1", TensorProto.FLOAT, [2] + state[1:]), tensor("output_states_2", TensorProto.FLOAT, [2] + state[1:])])


def vocabulary():
    # "piece id" lines; every other piece starts a word.
    with open(os.path.join(FOLDER, "vocab.txt"), "w", encoding="utf-8") as out:
        for id in range(VOCAB - 1):
            out.write(("▁" if id % 2 == 0 else "") + SYLLABLES[id % len(SYLLABLES)] + f" {id}\n")
        out.write(f"<blk> {VOCAB - 1}\n")


def whisper_encoder():
    # Pairs of mel frames averaged, less the quietest value, so silence gives zeros.
    weights = np.random.RandomState(4).normal(0, 0.5, (80, HIDDEN)).astype(np.float32)
    write("whisper-encoder.onnx", [
        const("pairs", np.array([1, 80, 1500, 2], np.int64)),
        helper.make_node("Reshape", ["input_features", "pairs"], ["paired"]),
        helper.make_node("ReduceMean", ["paired"], ["frames"], axes=[3], keepdims=0),
        helper.make_node("ReduceMin", ["frames"], ["floor"], keepdims=0),
        helper.make_node("Sub", ["frames", "floor"], ["raised"]),
        helper.make_node("Transpose", ["raised"], ["rows"], perm=[0, 2, 1]),
        const("weights", weights), helper.make_node("MatMul", ["rows", "weights"], ["mixed"]),
        helper.make_node("Tanh", ["mixed"], ["last_hidden_state"]),
    ], [tensor("input_features", TensorProto.FLOAT, [1, 80, 3000])],
        [tensor("last_hidden_state", TensorProto.FLOAT, [1, 1500, HIDDEN])])


def whisper_decoder():
    # Position p after the four prompt tokens reads encoder frame 25 * p (half a second each); a
    # silent frame leaves only the end of text token's bias, which then wins.
    random = np.random.RandomState(5)
    size = 51865
    weights = random.normal(0, 2, (HIDDEN, size)).astype(np.float32)
    weights[:, :256] = 0
    weights[:, 50257:] = 0
    bias = np.zeros(size, np.float32)
    bias[50257] = 1
    bias[50258:] = -1e4
    nudge = random.normal(0, 1e-7, (1, size)).astype(np.float32)
    write("whisper-decoder.onnx", [
        helper.make_node("Shape", ["input_ids"], ["shape"]),
        const("second", np.array([1], np.int64)),
        helper.make_node("Gather", ["shape", "second"], ["count"], axis=0),
        const("prompt", np.array([4], np.int64)), helper.make_node("Sub", ["count", "prompt"], ["position"]),
        const("step", np.array([25], np.int64)), helper.make_node("Mul", ["position", "step"], ["reach"]),
        const("end", np.array([1499], np.int64)), helper.make_node("Min", ["reach", "end"], ["at"]),
        const("scalar", np.array([], np.int64)), helper.make_node("Reshape", ["at", "scalar"], ["index"]),
        helper.make_node("Gather", ["encoder_hidden_states", "index"], ["hidden"], axis=1),
        const("weights", weights), helper.make_node("MatMul", ["hidden", "weights"], ["scores"]),
        const("bias", bias), helper.make_node("Add", ["scores", "bias"], ["biased"]),
        const("minus", np.array([1], np.int64)), helper.make_node("Sub", ["count", "minus"], ["last"]),
        helper.make_node("Gather", ["input_ids", "last"], ["previous"], axis=1),
        helper.make_node("Cast", ["previous"], ["token"], to=TensorProto.FLOAT),
        const("nudge", nudge), helper.make_node("Mul", ["token", "nudge"], ["nudged"]),
        helper.make_node("Add", ["biased", "nudged"], ["row"]),
        const("first", np.array([0], np.int64)), helper.make_node("Unsqueeze", ["row", "first"], ["rows"]),
        const("one", np.array([1], np.int64)), const("width", np.array([size], np.int64)),
        helper.make_node("Concat", ["one", "count", "width"], ["expanded"], axis=0),
        helper.make_node("Expand", ["rows", "expanded"], ["logits"]),
    ], [tensor("input_ids", TensorProto.INT64, [1, "n"]), tensor("encoder_hidden_states", TensorProto.FLOAT, [1, 1500, HIDDEN])],
        [tensor("logits", TensorProto.FLOAT, [1, "n", size])])


def whisper_vocabulary():
    # GPT-2's byte-level alphabet: printable bytes stand for themselves, the rest take 256 onward.
    printable = list(range(33, 127)) + list(range(161, 173)) + list(range(174, 256))
    chars = {byte: chr(byte) for byte in printable}
    extra = 0
    for byte in range(256):
        if byte not in chars:
            chars[byte] = chr(256 + extra)
            extra += 1
    tokens = {chars[byte]: byte for byte in range(256)}
    for id in range(256, 50257):
        index = id - 256
        word = " " + SYLLABLES[index % 135] + SYLLABLES[index // 135 % 135] + SYLLABLES[index // 18225]
        tokens["".join(chars[byte] for byte in word.encode("utf-8"))] = id
    with open(os.path.join(FOLDER, "whisper-vocab.json"), "w", encoding="utf-8") as out:
        json.dump(tokens, out, ensure_ascii=False, separators=(",", ":"))


os.makedirs(FOLDER, exist_ok=True)
features()
encoder("encoder-model.klang-int8.onnx", 1)
encoder("encoder-model.klang-int4.onnx", 2)
decoder()
vocabulary()
whisper_encoder()
whisper_decoder()
whisper_vocabulary()
