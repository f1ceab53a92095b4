/*
 * Index-driven no-argument supplier: each instance stores one index, and every invoke runs the
 * matching case and returns its result without caching it. Indices 0 to 12 and 17 to 27 call
 * factory methods in the app and its libraries. Indices 13 and 14 look up SQLite methods by
 * reflection, and 15 and 16 build lists of stream combinations. Index 28 checks the device brand,
 * and any other index falls to the default.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.activity.ImmLeaksCleaner;
import androidx.compose.foundation.IndicationKt;
import androidx.compose.foundation.lazy.layout.LazyLayoutItemAnimation;
import androidx.compose.material3.InteractiveComponentSizeKt;
import androidx.compose.runtime.HostDefaultProviderKt;
import androidx.compose.runtime.tooling.InspectionTablesKt;

import com.melrotor.android.domain.FormulaSex;
import com.melrotor.android.feedback.FeedbackCategory;
import com.melrotor.android.feedback.FeedbackDraft;
import com.melrotor.android.feedback.FeedbackStatus;
import com.melrotor.android.scan.experimental.engine9.Engine9SilhouetteQualityLevel;
import com.melrotor.android.scan.experimental.engine9.Engine9Status;
import com.melrotor.android.ui.MelroTorAppKt;

import java.lang.reflect.Method;
import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonElementSerializer;

public final class ValueSupplier implements Function0 {

    /**
     * Fixed at construction; cases cover 0 to 28, and any other value, negative included, takes
     * the default branch.
     */
    public final int index;

    public ValueSupplier(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            default: {
                // Reached for any index without its own case, such as 29 or -1.
                return LazyLayoutItemAnimation.a();
            }
            case 28: {
                // Returns a boxed Boolean; equals is case-sensitive, so a brand of "Google" gives
                // false.
                return Build.BRAND.equals("google");
            }
            case 27: {
                // Cases 27 down to 17 each return one argument-less static call on a library
                // class; cases 23 to 27 all use JsonElementSerializer.
                return JsonElementSerializer.e();
            }
            case 26: {
                return JsonElementSerializer.f();
            }
            case 25: {
                return JsonElementSerializer.c();
            }
            case 24: {
                return JsonElementSerializer.b();
            }
            case 23: {
                return JsonElementSerializer.d();
            }
            case 22: {
                return InteractiveComponentSizeKt.a();
            }
            case 21: {
                return InteractiveComponentSizeKt.b();
            }
            case 20: {
                return InspectionTablesKt.a();
            }
            case 19: {
                return IndicationKt.a();
            }
            case 18: {
                return ImmLeaksCleaner.a();
            }
            case 17: {
                return HostDefaultProviderKt.a();
            }
            case 16: {
                // Every config here uses the default use case, and every combination begins with a
                // PRIV 1080p 16:9 stream.
                ArrayList list = new ArrayList<>();
                StreamCombination combination = new StreamCombination();
                StreamFormat format = StreamFormat.PRIV;
                StreamSize size1080p = StreamSize.S1080P_16_9;
                StreamUseCase useCase = StreamUseCases.DEFAULT;
                IdGenerator.addPair(combination, StreamConfigFactory.create(format, size1080p, useCase), format, size1080p, useCase);
                // withQhd is whatever addAndCreate returns; it then gets PRIV 1080p and 1440p
                // streams and is appended to list.
                StreamCombination withQhd = IdGenerator.addAndCreate(list, combination);
                withQhd.add(StreamConfigFactory.create(format, size1080p, useCase));
                withQhd.add(StreamConfigFactory.create(format, StreamSize.S1440P_16_9, useCase));
                list.add(withQhd);
                StreamCombination withUhd = new StreamCombination();
                withUhd.add(StreamConfigFactory.create(format, size1080p, useCase));
                withUhd.add(StreamConfigFactory.create(format, StreamSize.UHD, useCase));
                list.add(withUhd);
                // Pairs PRIV 1080p with a YUV 1080p stream added through addPair.
                StreamCombination withYuv = new StreamCombination();
                withYuv.add(StreamConfigFactory.create(format, size1080p, useCase));
                IdGenerator.addPair(withYuv, StreamConfigFactory.create(StreamFormat.YUV, size1080p, useCase), format, size1080p, useCase);
                list.add(withYuv);
                // Entries keep insertion order: withQhd, then withUhd, then withYuv, after
                // anything addAndCreate placed in list.
                return list;
            }
            case 15: {
                Lazy combinationsTable = StreamCombinationTables.supportedCombinations;
                ArrayList list = new ArrayList<>();
                StreamCombination combination = new StreamCombination();
                StreamFormat format = StreamFormat.PRIV;
                StreamSize size1080p = StreamSize.S1080P_16_9;
                StreamUseCase useCase = StreamUseCases.DEFAULT;
                // Starts with two single-stream entries, PRIV 1080p and then PRIV 720p, before the
                // pairwise tables.
                combination.add(StreamConfigFactory.create(format, size1080p, useCase));
                list.add(combination);
                StreamCombination combination720p = new StreamCombination();
                StreamSize size720p = StreamSize.S720P_16_9;
                combination720p.add(StreamConfigFactory.create(format, size720p, useCase));
                list.add(combination720p);
                StreamSize maximum = StreamSize.MAXIMUM_16_9;
                // Appends combinationsFor results for nine size pairs in a fixed order. First
                // 1080p with maximum, UHD, 1440p and 1080p. Then 720p with maximum, UHD and 1080p.
                // Last, X_VGA and 1080p 4:3, each with the 4:3 maximum.
                list.addAll(StreamCombinationTables.combinationsFor(size1080p, maximum));
                StreamSize uhd = StreamSize.UHD;
                list.addAll(StreamCombinationTables.combinationsFor(size1080p, uhd));
                list.addAll(StreamCombinationTables.combinationsFor(size1080p, StreamSize.S1440P_16_9));
                list.addAll(StreamCombinationTables.combinationsFor(size1080p, size1080p));
                list.addAll(StreamCombinationTables.combinationsFor(size720p, maximum));
                list.addAll(StreamCombinationTables.combinationsFor(size720p, uhd));
                list.addAll(StreamCombinationTables.combinationsFor(size720p, size1080p));
                StreamSize xvga = StreamSize.X_VGA;
                StreamSize maximum4x3 = StreamSize.MAXIMUM_4_3;
                list.addAll(StreamCombinationTables.combinationsFor(xvga, maximum4x3));
                list.addAll(StreamCombinationTables.combinationsFor(StreamSize.S1080P_4_3, maximum4x3));
                return list;
            }
            case 14: {
                try {
                    // Takes the getThreadSession lookup from SQLiteSessionMethods; a null there,
                    // or a null return type, ends in null rather than an exception.
                    Method threadSessionMethod = (Method) SQLiteSessionMethods.getThreadSessionMethod.getValue();
                    if (threadSessionMethod != null) {
                        Class sessionType = threadSessionMethod.getReturnType();
                        if (sessionType != null) {
                            // Looks for beginTransaction(int, SQLiteTransactionListener, int,
                            // CancellationSignal) on the session's class; a missing method throws
                            // NoSuchMethodException, which is caught and turned into null.
                            return sessionType.getDeclaredMethod("beginTransaction", int.class, SQLiteTransactionListener.class, int.class, CancellationSignal.class);
                        }
                    }
                }
                catch (Throwable ignored) {
                    // Catching Throwable makes this case return null on any failure, including one
                    // raised while evaluating the lazy lookup.
                    return null;
                }
                return null;
            }
            case 13: {
                try {
                    // Looks the method up as a declared, not necessarily public, member and makes
                    // it accessible before returning it; any failure yields null.
                    Method threadSessionMethod = SQLiteDatabase.class.getDeclaredMethod("getThreadSession", new Class[0]);
                    threadSessionMethod.setAccessible(true);
                    return threadSessionMethod;
                }
                catch (Throwable ignored) {
                    return null;
                }
            }
            case 12: {
                // Cases 12 down to 0 each return one factory call's result: serializers for
                // domain, feedback and engine enums, or values from MelroTorAppKt.
                return FormulaSex.createSerializer();
            }
            case 11: {
                return MelroTorAppKt.createMenuFlag();
            }
            case 10: {
                return MelroTorAppKt.emptyAction();
            }
            case 9: {
                return MelroTorAppKt.createScanPrivacyFlag();
            }
            case 8: {
                return MelroTorAppKt.createDismissFlag();
            }
            case 7: {
                return MelroTorAppKt.createCalibrationFlag();
            }
            case 6: {
                return MelroTorAppKt.createRouteState();
            }
            case 5: {
                return FeedbackStatus.createSerializer();
            }
            case 4: {
                return FeedbackDraft.createOtherFieldSerializer();
            }
            case 3: {
                return FeedbackDraft.createFieldSerializer();
            }
            case 2: {
                return FeedbackCategory.createSerializer();
            }
            case 1: {
                return Engine9Status.createEnumSerializer();
            }
            case 0: {
                return Engine9SilhouetteQualityLevel.createEnumSerializer();
            }
        }
    }
}
