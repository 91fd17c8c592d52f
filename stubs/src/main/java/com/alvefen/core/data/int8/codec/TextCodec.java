// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.Function;

/** The bytes are the data and the String is their text; reading takes all bytes that remain. */
public final class TextCodec implements BytesCodec<String> {
	public static final TextCodec ascii = new TextCodec(t -> t.getBytes(StandardCharsets.US_ASCII),
			b -> new String(b, StandardCharsets.US_ASCII));
	public static final TextCodec utf8 = new TextCodec(t -> t.getBytes(StandardCharsets.UTF_8),
			b -> new String(b, StandardCharsets.UTF_8));
	public static final TextCodec base64url = new TextCodec(t -> Base64.getUrlDecoder().decode(t),
			b -> Base64.getUrlEncoder().withoutPadding().encodeToString(b));
	public static final TextCodec hexString = new TextCodec(t -> HexFormat.of().parseHex(t), b -> HexFormat.of().formatHex(b));

	private final Function<String, byte[]> toBytes;
	private final Function<byte[], String> toText;

	private TextCodec(Function<String, byte[]> toBytes, Function<byte[], String> toText) {
		this.toBytes = toBytes;
		this.toText = toText;
	}

	@Override
	public void write(ByteWriter writer, String value) {
		byte[] bytes = toBytes.apply(value);
		writer.write(bytes, 0, bytes.length);
	}

	@Override
	public String read(ByteReader reader) {
		ByteArray rest = DataCodecs.byteArray.read(reader);
		return toText.apply(rest.toBytes());
	}
}
