// Stand-in for the shop API (AppConstants.apiUrl), which can't be had here: makes the files it hands
// out from the seed data, so that no binary lives in git.
package shop

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin

object ShopFiles {

    /**
     * A book's zip as DownloadService.unpackZip reads it: one WAV tone per chapter, named so that
     * its number orders it ("Kapitola-01.wav" becomes the chapter "Kapitola 01", order 1), and the
     * cover image.
     */
    fun bookZip(title: ShopTitle): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (chapter in 1..title.chapters) {
                zip.putNextEntry(ZipEntry("Kapitola-%02d.wav".format(chapter)))
                zip.write(tone(330.0 + 110.0 * chapter, 2.0))
                zip.closeEntry()
            }
            zip.putNextEntry(ZipEntry("cover.png"))
            zip.write(cover(title.color))
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }

    /**
     * A square PNG filled with [color] ("#RRGGBB").
     */
    fun cover(color: String, size: Int = 240): ByteArray {
        val rgb = Integer.parseInt(color.removePrefix("#"), 16)
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out ->
            val row = ByteArray(1 + size * 3)
            for (x in 0 until size) {
                row[1 + x * 3] = (rgb shr 16).toByte()
                row[2 + x * 3] = (rgb shr 8).toByte()
                row[3 + x * 3] = rgb.toByte()
            }
            repeat(size) { out.write(row) }
        }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk(png, "IDAT", pixels.toByteArray())
        chunk(png, "IEND", ByteArray(0))
        return png.toByteArray()
    }

    private fun chunk(png: ByteArrayOutputStream, type: String, data: ByteArray) {
        val out = DataOutputStream(png)
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        out.writeInt(data.size)
        out.write(type.toByteArray())
        out.write(data)
        out.writeInt(crc.value.toInt())
    }

    /**
     * A WAV file (16-bit mono PCM, 8 kHz) holding a sine tone.
     */
    fun tone(frequency: Double, seconds: Double): ByteArray {
        val rate = 8000
        val samples = (rate * seconds).toInt()
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        wav.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) {
            wav.putShort((sin(2 * PI * frequency * i / rate) * 8000).toInt().toShort())
        }
        return wav.array()
    }
}
