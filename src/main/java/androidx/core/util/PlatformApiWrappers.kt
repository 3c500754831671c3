/*
 * Exposes Android framework members for window insets, sizes, ranges, half-precision floats, inset
 * animations, precomputed-text parameters, text paints and content info as top-level functions.
 * Each function forwards to exactly one framework property, method, constant or cast, and keeps no
 * state or logic of its own. Most carry a NewApi lint suppression but perform no platform-level
 * check, so callers must confirm the device supports the wrapped API first. The builder wrappers
 * return the builder, so calls chain and end with a build wrapper.
 */
package androidx.core.util

import android.annotation.SuppressLint
import android.content.ClipData
import android.graphics.Insets
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint
import android.util.Half
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.ContentInfo
import android.view.DisplayCutout
import android.view.PointerIcon
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.WindowInsetsAnimationController
import android.view.animation.Interpolator

/**
 * Delegates to the cutout's own hashCode, so two cutouts that compare equal yield the same value.
 */
public fun displayCutoutHashCode(displayCutout: DisplayCutout): Int {
    return displayCutout.hashCode()
}

/**
 * The lint suppression only silences the build-time API warning; nothing here checks the running
 * platform, so the caller must guard the call.
 */
@SuppressLint("NewApi")
public fun WindowInsets.getSystemWindowInsetTop(): Int = systemWindowInsetTop

@SuppressLint("NewApi")
public fun WindowInsets.getSystemWindowInsetRight(): Int = systemWindowInsetRight

@SuppressLint("NewApi")
public fun WindowInsets.getSystemWindowInsetLeft(): Int = systemWindowInsetLeft

@SuppressLint("NewApi")
public fun WindowInsets.getSystemWindowInsetBottom(): Int = systemWindowInsetBottom

@SuppressLint("NewApi")
public fun WindowInsets.getTappableElementInsets(): Insets = tappableElementInsets

@SuppressLint("NewApi")
public fun WindowInsets.getStableInsetTop(): Int = stableInsetTop

@SuppressLint("NewApi")
public fun WindowInsets.getStableInsetRight(): Int = stableInsetRight

@SuppressLint("NewApi")
public fun WindowInsets.getStableInsetLeft(): Int = stableInsetLeft

@SuppressLint("NewApi")
public fun WindowInsets.getStableInsetBottom(): Int = stableInsetBottom

@SuppressLint("NewApi")
public fun WindowInsets.isRound(): Boolean = isRound

/**
 * Returns null when the insets carry no cutout, and the nullable return type passes that through
 * unchanged.
 */
@SuppressLint("NewApi")
public fun WindowInsets.getDisplayCutout(): DisplayCutout? = displayCutout

@SuppressLint("NewApi")
public fun WindowInsets.getSystemGestureInsets(): Insets = systemGestureInsets

@SuppressLint("NewApi")
public fun WindowInsets.getMandatorySystemGestureInsets(): Insets = mandatorySystemGestureInsets

/**
 * insetsHashCode and insetsEquals below both defer to WindowInsets itself, so they stay consistent
 * with each other and usable as a hash key pair.
 */
@SuppressLint("NewApi")
public fun insetsHashCode(windowInsets: WindowInsets): Int {
    return windowInsets.hashCode()
}

/**
 * The body resolves to the WindowInsets member of the same name, because Kotlin prefers members
 * over extensions; the result is the platform's returned insets.
 */
@SuppressLint("NewApi")
public fun WindowInsets.consumeDisplayCutout(): WindowInsets = consumeDisplayCutout()

@SuppressLint("NewApi")
public fun WindowInsets.consumeSystemWindowInsets(): WindowInsets = consumeSystemWindowInsets()

/**
 * Accepts any object, including null, and leaves the type check and the comparison entirely to
 * WindowInsets.equals.
 */
@SuppressLint("NewApi")
public fun insetsEquals(windowInsets: WindowInsets, other: Any?): Boolean {
    return windowInsets.equals(other)
}

@SuppressLint("NewApi")
public fun WindowInsets.consumeStableInsets(): WindowInsets = consumeStableInsets()

@SuppressLint("NewApi")
public fun WindowInsets.isConsumed(): Boolean = isConsumed

/**
 * Forwards the four edge values in left, top, right, bottom order; swapping arguments here would
 * silently move insets to the wrong edges.
 */
@SuppressLint("NewApi")
public fun WindowInsets.replaceSystemWindowInsets(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int
): WindowInsets = replaceSystemWindowInsets(left, top, right, bottom)

/**
 * Forwards to WindowInsets.inset with the same edge order as replaceSystemWindowInsets, and
 * returns the platform result.
 */
@SuppressLint("NewApi")
public fun insetWindowInsets(windowInsets: WindowInsets, left: Int, top: Int, right: Int, bottom: Int): WindowInsets {
    return windowInsets.inset(left, top, right, bottom)
}

/**
 * Each builder setter forwards to the builder member and returns the builder, so settings chain
 * before build() is called.
 */
@SuppressLint("NewApi")
public fun WindowInsets.Builder.setSystemWindowInsets(insets: Insets): WindowInsets.Builder =
    setSystemWindowInsets(insets)

@SuppressLint("NewApi")
public fun WindowInsets.Builder.setStableInsets(insets: Insets): WindowInsets.Builder =
    setStableInsets(insets)

@SuppressLint("NewApi")
public fun WindowInsets.Builder.setSystemGestureInsets(insets: Insets): WindowInsets.Builder =
    setSystemGestureInsets(insets)

@SuppressLint("NewApi")
public fun WindowInsets.Builder.setMandatorySystemGestureInsets(insets: Insets): WindowInsets.Builder =
    setMandatorySystemGestureInsets(insets)

@SuppressLint("NewApi")
public fun WindowInsets.Builder.setTappableElementInsets(insets: Insets): WindowInsets.Builder =
    setTappableElementInsets(insets)

@SuppressLint("NewApi")
public fun WindowInsets.Builder.setDisplayCutout(displayCutout: DisplayCutout?): WindowInsets.Builder =
    setDisplayCutout(displayCutout)

/**
 * The typeMask is one or more inset types combined with bitwise OR, for example
 * getStatusBarsType() or getNavigationBarsType().
 */
@SuppressLint("NewApi")
public fun WindowInsets.Builder.setInsets(typeMask: Int, insets: Insets): WindowInsets.Builder =
    setInsets(typeMask, insets)

@SuppressLint("NewApi")
public fun WindowInsets.Builder.setInsetsIgnoringVisibility(typeMask: Int, insets: Insets): WindowInsets.Builder =
    setInsetsIgnoringVisibility(typeMask, insets)

/**
 * The types argument uses the same OR-combined mask as setInsets, and visible applies to every
 * type in that mask.
 */
@SuppressLint("NewApi")
public fun WindowInsets.Builder.setVisible(types: Int, visible: Boolean): WindowInsets.Builder =
    setVisible(types, visible)

/**
 * These type getters return the platform bit flags that the typeMask parameters in this file
 * expect.
 */
@SuppressLint("NewApi")
public fun getStatusBarsType(): Int = WindowInsets.Type.statusBars()

@SuppressLint("NewApi")
public fun getNavigationBarsType(): Int = WindowInsets.Type.navigationBars()

@SuppressLint("NewApi")
public fun getCaptionBarType(): Int = WindowInsets.Type.captionBar()

@SuppressLint("NewApi")
public fun getImeType(): Int = WindowInsets.Type.ime()

/**
 * Takes an OR-combined mask from the type getters, so asking for status bars and navigation bars
 * together reads both in one call.
 */
@SuppressLint("NewApi")
public fun WindowInsets.getInsets(typeMask: Int): Insets = getInsets(typeMask)

/**
 * Like getInsets, but the platform reports insets whether or not the requested types are currently
 * visible.
 */
@SuppressLint("NewApi")
public fun WindowInsets.getInsetsIgnoringVisibility(typeMask: Int): Insets = getInsetsIgnoringVisibility(typeMask)

@SuppressLint("NewApi")
public fun WindowInsets.isVisible(typeMask: Int): Boolean = isVisible(typeMask)

/**
 * Returns the system-gestures bit flag for use in the same typeMask arguments as the other type
 * getters.
 */
public fun getSystemGesturesType(): Int {
    return WindowInsets.Type.systemGestures()
}

@SuppressLint("NewApi")
public fun getMandatorySystemGesturesType(): Int = WindowInsets.Type.mandatorySystemGestures()

/**
 * Calls the view's own onApplyWindowInsets directly rather than going through
 * dispatchApplyWindowInsets, and returns whatever that handler leaves.
 */
@SuppressLint("NewApi")
public fun applyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
    return v.onApplyWindowInsets(insets)
}

@SuppressLint("NewApi")
public fun View.setWindowInsetsAnimationCallback(callback: WindowInsetsAnimation.Callback?): Unit =
    setWindowInsetsAnimationCallback(callback)

/**
 * Passing null clears any listener previously set on the view.
 */
@SuppressLint("NewApi")
public fun View.setOnApplyWindowInsetsListener(listener: View.OnApplyWindowInsetsListener?): Unit =
    setOnApplyWindowInsetsListener(listener)

/**
 * The Size and SizeF getters read one dimension each; the integer and float variants stay separate
 * because the two classes are distinct.
 */
@SuppressLint("NewApi")
public fun getSizeWidth(size: Size): Int = size.width

@SuppressLint("NewApi")
public fun getSizeHeight(size: Size): Int = size.height

@SuppressLint("NewApi")
public fun getSizeFWidth(sizeF: SizeF): Float = sizeF.width

@SuppressLint("NewApi")
public fun getSizeFHeight(sizeF: SizeF): Float = sizeF.height

/**
 * Returns the platform's shared consumed-insets constant, not a newly built instance.
 */
@SuppressLint("NewApi")
public fun getConsumedInsets(): WindowInsets {
    return WindowInsets.CONSUMED
}

@SuppressLint("NewApi")
public fun WindowInsets.Builder.build(): WindowInsets = build()

/**
 * A null input yields null; a non-null object that is not a Consumer throws ClassCastException.
 * Generics are erased, so the element type is never checked.
 */
@SuppressLint("NewApi")
public fun castToConsumer(`object`: Any?): java.util.function.Consumer<*>? {
    return `object` as java.util.function.Consumer<*>?
}

/**
 * Each cast helper passes null through as null and throws ClassCastException for a non-null object
 * of another type.
 */
@SuppressLint("NewApi")
public fun castToPointerIcon(`object`: Any?): PointerIcon? = `object` as PointerIcon?

@SuppressLint("NewApi")
public fun castToContentInfo(`object`: Any?): ContentInfo? = `object` as ContentInfo?

@SuppressLint("NewApi")
public fun castToWindowInsets(`object`: Any?): WindowInsets? = `object` as WindowInsets?

@SuppressLint("NewApi")
public fun castToWindowInsetsAnimation(`object`: Any?): WindowInsetsAnimation? = `object` as WindowInsetsAnimation?

@SuppressLint("NewApi")
public fun <T : Comparable<in T>> Range<T>.getLower(): T = lower

/**
 * Together with getLower, this reads the inclusive bounds of a Range; the Comparable bound on T
 * matches the one Range requires.
 */
@SuppressLint("NewApi")
public fun <T : Comparable<in T>> Range<T>.getUpper(): T = upper

/**
 * Converts a float to the nearest half-precision value, so large or very precise floats lose range
 * or digits.
 */
@SuppressLint("NewApi")
public fun halfValueOf(value: Float): Half = Half.valueOf(value)

/**
 * Parses the text into a half-precision value, and parse failures surface from Half.valueOf.
 */
@SuppressLint("NewApi")
public fun halfValueOf(value: String): Half = Half.valueOf(value)

/**
 * Takes the short as the raw 16-bit half-precision encoding, not as a numeric amount, so a short
 * of 1 does not produce 1.0.
 */
@SuppressLint("NewApi")
public fun halfValueOf(value: Short): Half = Half.valueOf(value)

/**
 * Returns the overlap of the two ranges; for example, [1, 5] intersected with [3, 8] gives [3, 5].
 */
@SuppressLint("NewApi") public fun <T : Comparable<in T>> Range<T>.intersect(range: Range<T>) : Range<T> = intersect(range)

/**
 * Returns the smallest range covering both; for example, [1, 5] extended by [3, 8] gives [1, 8].
 */
@SuppressLint("NewApi") public fun <T : Comparable<in T>> Range<T>.extend(range: Range<T>) : Range<T> = extend(range)

/**
 * Widens the range just enough to include the value; for example, [1, 5] extended by 10 gives [1,
 * 10], while extending by 3 leaves [1, 5].
 */
@SuppressLint("NewApi") public fun <T : Comparable<in T>> Range<T>.extend(value: T) : Range<T> = extend(value)

/**
 * Returns the WindowInsets class object for code that needs the type itself, such as reflective
 * lookups.
 */
@SuppressLint("NewApi")
public fun getWindowInsetsClass(): Class<*> = WindowInsets::class.java

@SuppressLint("NewApi")
public fun WindowInsetsAnimation.Bounds.getUpperBound(): Insets = getUpperBound()

@SuppressLint("NewApi")
public fun WindowInsetsAnimation.Bounds.getLowerBound(): Insets = getLowerBound()

/**
 * The controller getters read its live state, so repeated calls can return different values while
 * an inset animation runs.
 */
@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getCurrentInsets(): Insets = currentInsets

@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getCurrentAlpha(): Float = currentAlpha

@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getCurrentFraction(): Float = currentFraction

@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getHiddenStateInsets(): Insets = hiddenStateInsets

@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getShownStateInsets(): Insets = shownStateInsets

@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getTypes(): Int = types

/**
 * The interpolator can be null, and the return type keeps that nullable.
 */
@SuppressLint("NewApi")
public fun WindowInsetsAnimation.getInterpolator(): Interpolator? = interpolator

@SuppressLint("NewApi")
public fun WindowInsetsAnimation.getTypeMask(): Int = typeMask

@SuppressLint("NewApi")
public fun WindowInsetsAnimation.getDurationMillis(): Long = durationMillis

@SuppressLint("NewApi")
public fun WindowInsetsAnimation.getFraction(): Float = fraction

@SuppressLint("NewApi")
public fun WindowInsetsAnimation.getInterpolatedFraction(): Float = interpolatedFraction

/**
 * Sets the animation's progress fraction, which getFraction then reads back.
 */
@SuppressLint("NewApi")
public fun WindowInsetsAnimation.setFraction(fraction: Float): Unit = setFraction(fraction)

/**
 * Forwards the insets, alpha and fraction in one call, so all three change together in a single
 * step.
 */
@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.setInsetsAndAlpha(
    insets: Insets,
    alpha: Float,
    fraction: Float
): Unit = setInsetsAndAlpha(insets, alpha, fraction)

/**
 * Ends the controlled animation in either the shown state (true) or the hidden state (false).
 */
@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.finish(shown: Boolean): Unit = finish(shown)

/**
 * These three wrappers rename the controller's isFinished, isReady and isCancelled properties to
 * get-prefixed names.
 */
@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getFinished(): Boolean = isFinished

@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getReady(): Boolean = isReady

@SuppressLint("NewApi")
public fun WindowInsetsAnimationController.getCancelled(): Boolean = isCancelled

/**
 * These read the parameters that a PrecomputedText.Params was created with.
 */
@SuppressLint("NewApi")
public fun PrecomputedText.Params.getTextPaint(): TextPaint = textPaint

@SuppressLint("NewApi")
public fun PrecomputedText.Params.getTextDirection(): TextDirectionHeuristic = textDirection

@SuppressLint("NewApi")
public fun PrecomputedText.Params.getBreakStrategy(): Int = breakStrategy

/**
 * The TextPaint getters that follow return null where no font settings string is set, matching
 * their nullable return types.
 */
@SuppressLint("NewApi")
public fun TextPaint.isElegantTextHeight(): Boolean = isElegantTextHeight()

@SuppressLint("NewApi")
public fun TextPaint.getFontVariationSettings(): String? = fontVariationSettings

@SuppressLint("NewApi")
public fun TextPaint.getFontFeatureSettings(): String? = fontFeatureSettings

@SuppressLint("NewApi")
public fun TextPaint.getTextLocales(): LocaleList = textLocales

/**
 * getSource and getFlags take the ContentInfo as an argument, while the ContentInfo getters below
 * are extensions.
 */
@SuppressLint("NewApi")
public fun getSource(contentInfo: ContentInfo): Int = contentInfo.getSource()

@SuppressLint("NewApi")
public fun getFlags(contentInfo: ContentInfo): Int = contentInfo.getFlags()

@SuppressLint("NewApi")
public fun ContentInfo.getClip(): ClipData = clip

/**
 * Returns null when the content carries no link URI.
 */
@SuppressLint("NewApi")
public fun ContentInfo.getLinkUri(): Uri? = linkUri

@SuppressLint("NewApi")
public fun ContentInfo.getExtras(): Bundle? = extras

/**
 * Each ContentInfo.Builder setter forwards to the member and returns the builder for chaining.
 */
@SuppressLint("NewApi")
public fun ContentInfo.Builder.setSource(source: Int): ContentInfo.Builder = setSource(source)

@SuppressLint("NewApi")
public fun ContentInfo.Builder.setFlags(flags: Int): ContentInfo.Builder = setFlags(flags)

@SuppressLint("NewApi")
public fun ContentInfo.Builder.setClip(clip: ClipData): ContentInfo.Builder = setClip(clip)

/**
 * Requires a non-null Uri, even though getLinkUri can return null.
 */
@SuppressLint("NewApi")
public fun ContentInfo.Builder.setLinkUri(linkUri: Uri): ContentInfo.Builder = setLinkUri(linkUri)

@SuppressLint("NewApi")
public fun ContentInfo.Builder.setExtras(extras: Bundle): ContentInfo.Builder = setExtras(extras)

/**
 * Finishes the chain of ContentInfo.Builder setters and returns the built ContentInfo.
 */
@SuppressLint("NewApi")
public fun ContentInfo.Builder.build(): ContentInfo = build()
