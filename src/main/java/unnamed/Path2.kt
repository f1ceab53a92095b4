/*
 * Wraps a byte-string path and answers path questions on it: segments split at '/' or '\\', the
 * file name, the parent, a leading drive letter, and relative or resolved paths. segments() starts
 * scanning after the root length given by d.c, where -1 means no root. relativize compares the two
 * roots and then the segment lists of both paths before writing its result into an oj buffer.
 * equals, hashCode, compareTo and toString all delegate to the wrapped bytes, so two paths are
 * equal only when their bytes are.
 */
package unnamed

import java.io.File
import java.util.ArrayList
import kotlin.math.min

class Path2(val bytes: dk) : Comparable<Path2> {
    fun segments(): ArrayList<dk> {
        val result = ArrayList<dk>()
        var segmentStart = d.c(this)
        val path = bytes
        // With no root the scan starts at 0. A root followed by a backslash skips that byte, so
        // the first segment does not start with it.
        if (segmentStart == -1) {
            segmentStart = 0
        } else if (segmentStart < path.b() && path.g(segmentStart) == '\\'.code.toByte()) {
            segmentStart++
        }
        // Each '/' or '\\' closes the segment begun at segmentStart, so doubled separators give
        // empty segments. For example, rootless "a/b//c" gives a, b, an empty segment, then c.
        for (i in segmentStart until path.b()) {
            if (path.g(i) == '/'.code.toByte() || path.g(i) == '\\'.code.toByte()) {
                result.add(path.m(segmentStart, i))
                segmentStart = i + 1
            }
        }
        // A trailing separator adds no empty last segment, because segmentStart then equals the
        // length.
        if (segmentStart < path.b()) {
            result.add(path.m(segmentStart, path.b()))
        }
        return result
    }

    fun fileName(): String {
        var path = bytes
        // Looks for d.a first and falls back to d.b only when d.a is absent; the index found is
        // passed to dk.n as the cut point.
        var separatorIndex = dk.i(path, d.a)
        if (separatorIndex == -1) {
            separatorIndex = dk.i(path, d.b)
        }
        if (separatorIndex != -1) {
            path = dk.n(path, separatorIndex + 1, 0, 2)
        } else if (getVolumeLetter() != null && path.b() == 2) {
            path = dk.w
        }
        return path.p()
    }

    fun getParent(): Path2? {
        val path = bytes
        // Returns null for the path d.d, d.a or d.b alone. It also returns null when the path ends
        // in d.e and d.e is either the whole two-byte path or preceded by d.a or d.b.
        if (path == d.d || path == d.a || path == d.b
            || (path.j(path.b() - d.e.c_2.size, d.e, d.e.c_2.size)
                    && (path.b() == 2
                    || path.j(path.b() - 3, d.a, 1)
                    || path.j(path.b() - 3, d.b, 1)))
        ) {
            return null
        }
        // As in fileName, a d.a index is preferred over a d.b index.
        val canonicalSlashIndex = dk.i(path, d.a)
        val canonicalIndex = if (canonicalSlashIndex != -1) {
            canonicalSlashIndex
        } else {
            dk.i(path, d.b)
        }
        if (canonicalIndex == 2 && getVolumeLetter() != null) { // volume root such as C:\
            // A three-byte volume root has no parent, while a longer path is cut at 3.
            if (path.b() == 3) return null
            return Path2(dk.n(path, 0, 3, 1))
        } else if (canonicalIndex == 1 && path.j(0, d.b, d.b.b())) {
            return null // root of a path starting with a backslash, such as \\server
        } else if (canonicalIndex == -1 && getVolumeLetter() != null) { // volume letter without separator, such as C:name
            if (path.b() == 2) return null
            return Path2(dk.n(path, 0, 2, 1))
        } else if (canonicalIndex == -1) {
            // A name with no separator and no drive has d.d as its parent.
            return Path2(d.d)
        } else if (canonicalIndex == 0) {
            // A separator at index 0 keeps only the first byte as the parent.
            return Path2(dk.n(path, 0, 1, 1))
        }
        // Otherwise the parent stops just before the chosen separator index.
        return Path2(dk.n(path, 0, canonicalIndex, 1))
    }

    override fun compareTo(other: Path2): Int {
        return this.bytes.a(other.bytes)
    }

    fun relativize(other: Path2): Path2? {
        val otherBytes = other.bytes
        val thisRootLength = d.c(this)
        val thisBytes = this.bytes
        val thisRoot = if (thisRootLength == -1) null else Path2(thisBytes.m(0, thisRootLength))
        val otherRootLength = d.c(other)
        val otherRoot = if (otherRootLength == -1) null else Path2(otherBytes.m(0, otherRootLength))

        // Roots are compared through Path2.equals, and two null roots are equal, so two rootless
        // paths continue.
        if (thisRoot == otherRoot) {
            val thisSegments = this.segments()
            val otherSegments = other.segments()
            val minSize = min(thisSegments.size, otherSegments.size)
            var segmentCount = 0

            while (segmentCount < minSize && thisSegments[segmentCount] == otherSegments[segmentCount]) {
                segmentCount++
            }

            // A fully shared prefix with equal byte lengths gives the "." path from ss3.e.
            if (segmentCount == minSize && thisBytes.b() == otherBytes.b()) {
                return ss3.e(".", false)
            }

            // The result is built only when none of other's unmatched segments equals d.e;
            // otherwise the message goes to vd0.v and null is returned.
            if (otherSegments.subList(segmentCount, otherSegments.size).indexOf(d.e) == -1) {
                if (otherBytes == d.d) {
                    return this
                }

                val buffer = oj()
                // The separator is taken from other, else from this, else from the platform
                // SEPARATOR.
                val otherSlash = d.b(other)
                    ?: d.b(this) ?: d.f(SEPARATOR)

                // Writes one d.e for each unmatched segment of other, then each unmatched segment
                // of this, each followed by the separator. For example, this a/b/c against other
                // a/x writes d.e, b and c.
                for (i in segmentCount until otherSegments.size) {
                    buffer.v(d.e)
                    buffer.v(otherSlash)
                }

                for (i in segmentCount until thisSegments.size) {
                    buffer.v(thisSegments[i])
                    buffer.v(otherSlash)
                }

                return d.d(buffer, false)
            }
            vd0.v("Impossible relative path to resolve: ", this, " and ", other)
            return null
        }
        vd0.v("Paths of different roots cannot be relative to each other: ", this, " and ", other)
        return null
    }

    fun resolve(child: String): Path2 {
        val buffer = oj()
        // The child string is written into a buffer, made into a path by d.d, and then joined onto
        // this path by d.a.
        buffer.P(child)
        return d.a(this, d.d(buffer, false), false)
    }

    override fun equals(other: Any?): Boolean {
        return other is Path2 && other.bytes == bytes
    }

    fun getVolumeLetter(): Char? {
        val path = bytes
        // Only a path without d.a, at least two bytes long and with ':' as its second byte can
        // have a letter.
        if (dk.e(path, d.a) != -1
            || path.b() < 2
            || path.g(1) != ':'.code.toByte()
        ) {
            return null
        }
        val potential = path.g(0).toInt().toChar()
        // The ranges are a–z and A–Z, so "c:x" gives 'c' and "1:x" gives null.
        return if (potential in ('a' until '{') || potential in ('A' until '[')) {
            potential
        } else {
            null
        }
    }

    override fun hashCode(): Int {
        return bytes.hashCode()
    }

    fun toFile(): File {
        return File(bytes.p())
    }

    override fun toString(): String = bytes.p()
    
    companion object {
        @JvmField
        val SEPARATOR: String = File.separator
    }
}
