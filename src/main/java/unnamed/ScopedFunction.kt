/*
 * Packs up to three captured values and a Long into a one-argument function object. kind chooses
 * which static helper invoke forwards them to, with the call argument passed last. The first
 * constructor fixes kind 1; the second takes any kind. The captured values must match the casts of
 * that kind's branch.
 */
package unnamed

import androidx.compose.foundation.BorderModifierNode
import androidx.compose.material3.internal.FloatProducer
import androidx.compose.material3.pulltorefresh.PullToRefreshKt
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.MultiParagraph
import androidx.compose.ui.text.ParagraphInfo

import kotlin.jvm.internal.Ref

class ScopedFunction : Function1<Any?,Any?>{
    @JvmField
    val kind: Int
    @JvmField
    val sizeParam: Long
    @JvmField
    val first: Any?
    @JvmField
    val second: Any?
    @JvmField
    val third: Any?
    constructor(sizeParam: Long, first: FloatArray, second: Ref.IntRef, third: Ref.FloatRef){
        this.kind = 1
        this.sizeParam = sizeParam
        this.first = first
        this.second = second
        this.third = third
    }
    constructor(
        first: Any?,
        second: Any?,
        sizeParam: Long,
        third: Any?,
        kind: Int
    ) {
        this.kind = kind
        this.first = first
        this.second = second
        this.sizeParam = sizeParam
        this.third = third
    }
    /**
     * Kind 0 calls BorderModifierNode.c, kind 1 calls MultiParagraph.b with sizeParam first, and
     * any other kind calls PullToRefreshKt.f.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> BorderModifierNode.c(
            first as Rect,
            second as Ref.ObjectRef<*>,
            sizeParam,
            third as ColorFilter,
            p1 as ContentDrawScope
        )
        1 -> MultiParagraph.b(
            sizeParam,
            first as FloatArray,
            second as Ref.IntRef,
            third as Ref.FloatRef,
            p1 as ParagraphInfo)
        else -> PullToRefreshKt.f(
            first as FloatProducer,
            second as State<*>,
            sizeParam,
            third as Path,
            p1 as DrawScope
        )
    }
}
