/*
 * Packs a target object and an integer kind into a no-argument function whose invoke runs one
 * operation picked by kind. Most kinds cast target to a fixed type and pass it to a static helper,
 * returning what that helper returns. Three kinds do their work inline: fetching a back stack
 * entry's SavedStateHandle, listing class path roots as file-system and zip-file-system pairs, and
 * checking by reflection for a window extensions provider. The target must match the type the
 * chosen kind casts to, or the cast throws ClassCastException. Nothing is cached, so each invoke
 * call repeats the work.
 */
package unnamed

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.foundation.gestures.Scrollable2DNode
import androidx.compose.foundation.style.StyleOuterNode
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode
import androidx.compose.material3.ModalWideNavigationRailState
import androidx.compose.material3.SearchBarKt
import androidx.compose.material3.SearchBarState
import androidx.compose.material3.SheetState
import androidx.compose.material3.SliderState
import androidx.compose.material3.internal.PredictiveBackState
import androidx.compose.runtime.saveable.SaveableStateRegistryWrapper
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.text.platform.style.ShaderBrushSpan
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandlesProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.room.coroutines.PassthroughConnectionPool
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.work.impl.WorkDatabase
import androidx.work.impl.utils.PruneWorkRunnableKt
import com.melrotor.android.domain.Profile
import com.melrotor.android.ui.screens.profileContent
import com.melrotor.android.vision.ScanVisionCoordinator
import java.io.File
import java.io.IOException
import java.lang.reflect.Modifier
import java.net.URI
import java.util.ArrayList
import java.util.Collections
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptorImpl

/**
 * Both properties are read-only, so a dispatcher keeps performing the same operation on the same
 * object, though its result can change as the target's own state changes.
 */
class TaskDispatcher(val target: Any?, val kind: Int) : () -> Any? {

    /**
     * The when is used as an expression, so the last value of the chosen branch is the result;
     * only kind 2 also returns early.
     */
    override fun invoke(): Any? {
        return when(kind) {
            0 -> {
                // Kinds 0 and 1 cast target and hand it to a helper, returning whatever that
                // helper returns.
                LegacyTextInputMethodRequest.a(target as LegacyTextInputMethodRequest)
            }

            1 -> {
                ModalWideNavigationRailState.b(target as ModalWideNavigationRailState)
            }

            2 -> {
                // Kind 2 hands out the SavedStateHandle only while the entry is on the back stack
                // and not yet destroyed.
                val entry = (target as BackStackEntryHolder).core
                if (entry.addedToBackStack) {
                    // An entry that was added but is now destroyed is refused, so both checks must
                    // pass before the ViewModel is looked up.
                    if (entry.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        // Asks the entry's own store for the SavedStateViewModel, using its
                        // default factory; the provider returns the instance already stored for
                        // that class if there is one, so repeated calls yield the same handle.
                        return ViewModelProvider.create(
                            entry.viewModelStoreOwner,
                            entry.defaultFactory.value as ViewModelProvider.Factory,
                        )
                            .get(SavedStateViewModel::class)
                            .savedStateHandle
                    }
                    // This is the destroyed-entry case: the message is passed to Logger2.report
                    // and control falls through to the null below.
                    Logger2.report(
                        "You cannot access the " +
                                "NavBackStackEntry's SavedStateHandle after the NavBackStackEntry is " +
                                "destroyed."
                    )
                } else {
                    // The entry has not yet been added to the back stack: same pattern, different
                    // message.
                    Logger2.report(
                        "You cannot access the NavBackStackEntry's SavedStateHandle until it is added" +
                                " to the NavController's back stack (i.e., the Lifecycle of the " +
                                "NavBackStackEntry reaches the CREATED state)."
                    )
                }
                // Both refusal paths end here, so callers of kind 2 must accept a null result.
                null
            }

            3 -> {
                // Kind 3 needs a String target and wraps it in a new NamedValue on every call.
                NamedValue(target as String)
            }

            4 -> {
                OnBackPressedDispatcher.a(target as OnBackPressedDispatcher)
            }

            5 -> {
                PassthroughConnectionPool.c(target as PassthroughConnectionPool)
            }

            6 ->  {
                // Kind 6 returns a new ResultHolder each time it is invoked.
                val config = (target as ContainerHolder).config
                val result = ResultHolder()
                val name: String = config.source.name
                result
            }

            7 -> {
                PolymorphicSerializer.a(target as PolymorphicSerializer<*>)
            }

            8 -> {
                PruneWorkRunnableKt.a(target as WorkDatabase)
            }

            9 -> {
                // Kind 9 lists the class path roots visible to the scanner's class loader.
                // Directory roots are paired with the base file system, and jar roots are paired
                // with a zip file system and ClassPathScanner.ROOT.
                val scanner = target as ClassPathScanner

                val loader = scanner.classLoader
                val baseFs = scanner.fileSystem

                val fileEntries = ArrayList<Pair<FileSystemRef, ZipPath>>()
                // Only file: URLs are kept, because File(URI) accepts only the file scheme.
                for (dir in Collections.list(loader.getResources(""))) {
                    if (dir.protocol == "file") {
                        ZipPath.SEPARATOR
                        // For example, file:/app/classes/ becomes a File whose string form is
                        // /app/classes, and that string is then turned into a path.
                        val dirPath = PathUtils.toPath(File(dir.toURI()).toString(), false)
                        fileEntries.add(Pair(baseFs, dirPath))
                    }
                }

                // Open a zip file system for each jar that holds a manifest visible to the class loader
                val zipEntries = ArrayList<Pair<ZipFileSystem, ZipPath>>()
                // Only URLs of the form jar:file:...!... get past the two continue branches below;
                // every other manifest URL is skipped.
                for (manifest in Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
                    val entry = manifest.toString()
                    zipEntries.add(
                        if (!entry.startsWith("jar:file:")) {
                            continue
                        } else {
                            // The jar's own URL lies between the 4-character jar: prefix and the
                            // '!'; for jar:file:/lib/a.jar!/META-INF/MANIFEST.MF, substring(4,
                            // bang) is file:/lib/a.jar.
                            val bang: Int = entry.indexOf("!")
                            if (bang == -1) {
                                continue
                            } else {
                                ZipPath.SEPARATOR
                                val jarDir = PathUtils.toPath(
                                    File(URI.create(entry.substring(4, bang))).toString(),
                                    false,
                                )

                                // This block owns the handle. It is closed on failure, with any
                                // close error attached as suppressed, and it is also closed after
                                // success.
                                val handle = baseFs.openHandle(jarDir)
                                val jarFileSource = try {
                                    val size2 = handle.size()
                                    // The end of central directory record is at least 22 bytes long
                                    var offset = size2 - 22L
                                    // A file shorter than 22 bytes cannot hold the record, so it
                                    // is rejected before any read.
                                    if (offset < 0L) {
                                        throw IOException("not a zip: size=" + handle.size())
                                    }
                                    // The record may be followed by a comment of up to 65535 bytes
                                    val minOffsetToSearch = maxOf(size2 - 65558L, 0L)
                                    // commentSize keeps the value read from the plain record so
                                    // the zip64 branch can reuse it.
                                    var commentSize = 0
                                    lateinit var eocd: EndOfCentralDirectory
                                    // Scans backward one byte at a time from the last place a
                                    // 22-byte record could start, and stops at the first signature
                                    // match. For example, a 1000-byte file is probed at 978, then
                                    // 977, down to 0 at most.
                                    while (true) {
                                        val bufferReader = BufferReader(handle.sourceAt(offset))
                                        try {
                                            val signature = bufferReader.readIntLe()
                                            // Check if EOCD signature is found
                                            if (signature == 101010256) {
                                                // Disk numbers and counts are unsigned 16-bit
                                                // fields, so each signed Short is masked with 0xFFFF
                                                // to keep it non-negative.
                                                val diskNumber = bufferReader.readShortLe().toInt() and 0xFFFF
                                                val diskWithCentralDirectory = bufferReader.readShortLe().toInt() and 0xFFFF
                                                val numEntriesInDisk =
                                                    (bufferReader.readShortLe().toInt() and 0xFFFF).toLong()
                                                // Only single-disk archives pass: the count on this
                                                // disk must equal the total count, and both disk
                                                // numbers must be zero.
                                                if (numEntriesInDisk != (bufferReader.readShortLe().toInt() and 0xFFFF).toLong() || diskNumber != 0 || diskWithCentralDirectory != 0) {
                                                    throw IOException("unsupported zip: spanned")
                                                }
                                                // Skips four bytes, then reads an unsigned 32-bit
                                                // value, masked so that values above Int.MAX_VALUE
                                                // stay positive as a Long.
                                                bufferReader.skip(4L)
                                                val size = bufferReader.readIntLe().toLong() and 0xffffffffL
                                                commentSize = bufferReader.readShortLe().toInt() and 0xFFFF
                                                // Later code uses eocd.offset as the position of the
                                                // central directory and eocd.size as the number of
                                                // headers to read.
                                                eocd = EndOfCentralDirectory(
                                                    numEntriesInDisk,
                                                    size,
                                                    commentSize,
                                                )
                                                // Reads past the comment and discards its text.
                                                bufferReader.readString(commentSize)
                                                break
                                            }
                                        } finally {
                                            // Each probe opens its own reader and closes it in
                                            // finally, whether or not the signature matched.
                                            bufferReader.close()
                                        }
                                        // After a miss the scan moves one byte earlier; falling
                                        // below the search floor means no record exists, and an
                                        // IOException is thrown.
                                        offset--
                                        if (offset < minOffsetToSearch) {
                                            throw IOException("not a zip: end of central directory signature not found")
                                        }
                                    }
                                    // The zip64 locator sits 20 bytes before the end of central directory record
                                    val locator64Offset = offset - 20L
                                    // When a locator matches, eocd is replaced with values from
                                    // the zip64 record; otherwise the plain record stands.
                                    if (locator64Offset > 0L) {
                                        BufferReader(handle.sourceAt(locator64Offset)).use { locatorReader ->
                                            // Zip64 end of central directory locator signature
                                            if (locatorReader.readIntLe() == 117853008) {
                                                val diskNumber = locatorReader.readIntLe()
                                                val eocdOffset = locatorReader.readLongLe()
                                                // The locator's disk count must be 1 and its disk
                                                // number 0, which again refuses spanned archives.
                                                if (locatorReader.readIntLe() != 1 || diskNumber != 0) {
                                                    throw IOException("unsupported zip: spanned")
                                                }
                                                // eocdOffset is an absolute file position read as a
                                                // 64-bit value, so the zip64 record can sit beyond
                                                // the 32-bit range.
                                                BufferReader(handle.sourceAt(eocdOffset)).use { recordReader ->
                                                    val signature = recordReader.readIntLe()
                                                    // Zip64 end of central directory record signature
                                                    if (signature != 101075792) {
                                                        throw IOException(
                                                            "bad zip: expected " +
                                                                    ZipUtils.hex(101075792) +
                                                                    " but was " +
                                                                    ZipUtils.hex(signature)
                                                        )
                                                    }
                                                    // Skips twelve bytes of the record before its disk
                                                    // numbers.
                                                    recordReader.skip(12L)
                                                    val recordDiskNumber = recordReader.readIntLe()
                                                    val recordDiskWithCentralDirectory = recordReader.readIntLe()
                                                    val recordEntriesInDisk = recordReader.readLongLe()
                                                    // Counts here are 64-bit, so they are compared
                                                    // directly without masking, under the same
                                                    // single-disk rule as above.
                                                    if (recordEntriesInDisk != recordReader.readLongLe() || recordDiskNumber != 0 || recordDiskWithCentralDirectory != 0) {
                                                        throw IOException("unsupported zip: spanned")
                                                    }
                                                    // Skips eight more bytes, then reads the central
                                                    // directory offset; the comment length is kept from
                                                    // the plain record.
                                                    recordReader.skip(8L)
                                                    val centralDirectoryOffset = recordReader.readLongLe()
                                                    eocd = EndOfCentralDirectory(
                                                        recordEntriesInDisk,
                                                        centralDirectoryOffset,
                                                        commentSize,
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // Reads eocd.size headers in sequence, starting at
                                    // eocd.offset. A header whose local data would start at or
                                    // after the central directory is rejected as corrupt.
                                    val entries = mutableListOf<ZipEntry2>()
                                    var index2 = 0L
                                    BufferReader(handle.sourceAt(eocd.offset)).use { bufferReader ->
                                        while (index2 < eocd.size) {
                                            val centralDirectoryHeader = ZipUtils.readEntry(bufferReader)
                                            if (centralDirectoryHeader.localHeaderOffset >= eocd.offset) {
                                                throw IOException("bad zip: local file header offset >= central directory offset")
                                            }
                                            ClassPathScanner.ROOT
                                            // Only names accepted by ZipEntryFilter are kept, but
                                            // every header is still read so the reader reaches the
                                            // next one.
                                            if (ZipEntryFilter.accepts(centralDirectoryHeader.name)) {
                                                entries.add(centralDirectoryHeader)
                                            }
                                            index2++
                                        }
                                    }
                                    // The try evaluates to a zip file system built from the jar
                                    // path, the base file system and a map of the kept entries.
                                    ZipFileSystem(
                                        jarDir,
                                        baseFs,
                                        ZipUtils.buildEntryMap(entries)
                                    )
                                } catch (error: Throwable) {
                                    // On any failure the handle is closed before rethrowing, and a
                                    // close error is attached to the original error instead of
                                    // replacing it.
                                    try {
                                        handle.close()
                                    } catch (closeError: Throwable) {
                                        error.addSuppressed(closeError)
                                    }
                                    throw error
                                }
                                // On success the handle is closed and any close error is dropped;
                                // the zip file system was built from baseFs and the jar path, not
                                // from this handle.
                                try {
                                    handle.close()
                                } catch (ignored: Throwable) {
                                }

                                // Each accepted manifest adds one pair: its jar's zip file system
                                // with the root path.
                                Pair(jarFileSource, ClassPathScanner.ROOT)
                            }
                        }
                    )
                }

                // Returns a new list with directory roots before jar roots; it is empty when
                // neither lookup finds anything.
                fileEntries + zipEntries
            }

            10 -> {
                // Kinds 10 and 11 pass target as a Runnable and as a Callable, respectively, to
                // two RoomDatabase helpers.
                RoomDatabase.d(target as Runnable)
            }

            11 -> {
                RoomDatabase.b(target as java.util.concurrent.Callable<*>)
            }

            12 -> {
                // Kind 12 uses only reflection through the given loader to report whether the
                // window extensions provider is usable.
                val loader = (target as WindowHolder).loader
                    // loadClass and getDeclaredMethod throw when the class or method is absent, so
                    // a missing library ends in an exception, not false.
                    val clazz = loader.loadClass("androidx.window.extensions.WindowExtensionsProvider")
                        val extensionsMethod =
                            clazz.getDeclaredMethod("getWindowExtensions")

                    val extensionsClazz =
                        loader.loadClass("androidx.window.extensions.WindowExtensions")
                // True only when the declared return type is exactly the loaded WindowExtensions
                // class and the method is public. The same class loaded by a different loader
                // would not compare equal.
                val f: Boolean =
                    (extensionsMethod.getReturnType() == extensionsClazz && Modifier.isPublic(
                        extensionsMethod.getModifiers()
                    ))

                f
            }

            13 -> {
                SaveableStateRegistryWrapper.a(target as SaveableStateRegistryWrapper)
            }

            14 -> {
                // Kind 14 needs a ViewModelStoreOwner target, and kind 15 needs a
                // SavedStateRegistryOwner handled through the Companion.
                SavedStateHandlesProvider.a(target as ViewModelStoreOwner)
            }

            15 -> {
                SavedStateRegistryController.Companion.a(target as SavedStateRegistryOwner)
            }

            16 -> {
                // Kind 16 passes the coordinator back to ScanVisionCoordinator.engineFor and
                // returns its result.
                ScanVisionCoordinator.engineFor(target as ScanVisionCoordinator)
            }

            17 -> {
                // Kind 17 calls a top-level function, so target must be a Profile.
                profileContent(target as Profile)
            }

            18 -> {
                Scrollable2DNode.b(target as Scrollable2DNode)
            }

            19 -> {
                // Kind 19 casts to PredictiveBackState, not to a search bar type, before calling
                // the SearchBarKt helper.
                SearchBarKt.x(target as PredictiveBackState)
            }

            20 -> {
                SearchBarState.a(target as SearchBarState)
            }

            21 -> {
                SeekableTransitionState.a(target as SeekableTransitionState)
            }

            22 -> {
                SerialDescriptorImpl.a(target as SerialDescriptorImpl)
            }

            23 -> {
                ShaderBrushSpan.a(target as ShaderBrushSpan)
            }

            24 -> {
                SharedSQLiteStatement.a(target as SharedSQLiteStatement)
            }

            25 -> {
                SheetState.b(target as SheetState)
            }

            26 ->  {
                SliderState.a(target as SliderState)
            }

            27 -> {
                SnapshotStateObserver.a(target as SnapshotStateObserver)
            }

            28 -> {
                StyleOuterNode.c(target as StyleOuterNode)
            }

            else -> {
                // Any kind outside 0 through 28, negatives included, lands here, so target must
                // then be a TextAnnotatedStringNode.
                TextAnnotatedStringNode.c(target as TextAnnotatedStringNode)
            }
        }
    }
}
