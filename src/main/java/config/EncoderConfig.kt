package config

/** outputConfig: the path of the file that the encoded stream is written to. */
class EncoderConfig(val outputConfig: String)
