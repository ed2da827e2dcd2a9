/*
 * Serializes an enum as a plain integer through the mapping functions passed in, so the stored
 * form depends on those mappings rather than on enum names or ordinals.
 */
package de.briritra.ardplayer.lib.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal open class EnumAsIntSerializer<T : Enum<*>>(serialName: String, val serialize: (value: T) -> Int, val deserialize: (value: Int) -> T) : KSerializer<T> {
	/**
	 * Declared as primitive INT so formats write a bare number under the given serial name.
	 */
	override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.INT)

	override fun serialize(encoder: Encoder, value: T) {
		encoder.encodeInt(serialize(value))
	}

	override fun deserialize(decoder: Decoder): T {
		return deserialize(decoder.decodeInt())
	}
}
