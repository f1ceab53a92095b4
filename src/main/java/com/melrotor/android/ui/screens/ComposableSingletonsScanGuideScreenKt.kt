package com.melrotor.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds pre-instantiated Compose content lambdas used by the scan guide screen.
 *
 * Keeping single lambda instances avoids allocating new ones during recomposition.
 */
object ComposableSingletonsScanGuideScreenKt {
    /**
     * Content of the back button: an arrow icon followed by a "Back" label.
     */
    internal val backLabelLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ArrowBack, contentDescription = null)
        Text(" Back")
    }

    /**
     * Clothing advice shown inside the clothing guide card.
     */
    internal val clothingTextLambda: @Composable ColumnScope.() -> Unit = {
        Text("For the most accurate scan, wear minimal, close-fitting clothing that follows your natural body shape. A fitted shirt with leggings, bike shorts, compression shorts, or similarly close-fitting bottoms works best. Avoid loose, baggy, layered, or bunched clothing.")
    }

    /**
     * Guide card for clothing guidance, showing [clothingTextLambda].
     */
    internal val clothingGuideCardLambda: @Composable LazyItemScope.() -> Unit = {
        GuideCard("Clothing", Icons.Outlined.CheckCircle, clothingTextLambda)
    }

    /**
     * Setup advice covering lighting, background, body visibility and camera distance.
     */
    internal val lightingTextLambda: @Composable ColumnScope.() -> Unit = {
        Text("Use good, even lighting and a simple background.")
        Text("For full-body views, keep your entire body visible with clear space above your head and visible floor below your feet.")
        Text("Do not measure an exact camera distance. Move until the on-screen guide shows that your position is ready.")
    }

    /**
     * Guide card titled "Set up your space", showing [lightingTextLambda].
     */
    internal val setupSpaceGuideCardLambda: @Composable LazyItemScope.() -> Unit = {
        GuideCard("Set up your space", Icons.Outlined.Straighten, lightingTextLambda)
    }

    /**
     * Description of the four-view positions followed by the [FourViewPoseGuide] figures.
     */
    internal val fourViewGuideContentLambda: @Composable ColumnScope.() -> Unit = {
        Text("Match the figure for each view. Labels sit below the figures so every body outline stays clear.")
        FourViewPoseGuide()
    }

    /**
     * Guide card titled "Four-view positions", showing [fourViewGuideContentLambda].
     */
    internal val fourViewGuideCardLambda: @Composable LazyItemScope.() -> Unit = {
        GuideCard("Four-view positions", Icons.Outlined.CheckCircle, fourViewGuideContentLambda)
    }

    /**
     * Instructions for standing naturally during the scan.
     */
    internal val standingInstructionsLambda: @Composable ColumnScope.() -> Unit = {
        Text("Stand naturally and upright. Don't slouch, arch your back, flex, or suck in your stomach.")
        Text("Breathe normally and let your body rest in its natural position.")
        Text("Front and back: keep your feet slightly apart and your arms slightly away from your torso.")
        Text("Side views: turn your shoulders and hips fully sideways, look straight ahead, and keep the arm clear of your torso.")
    }

    /**
     * Guide card titled "Stand naturally", showing [standingInstructionsLambda].
     */
    internal val standNaturallyGuideCardLambda: @Composable LazyItemScope.() -> Unit = {
        GuideCard("Stand naturally", Icons.Outlined.CheckCircle, standingInstructionsLambda)
    }

    /**
     * Positioning guidance for the full-body and closer calibration positions.
     */
    internal val positionTextLambda: @Composable ColumnScope.() -> Unit = {
        Text("Full-body position: move until your entire body fits inside the guide.")
        Text("Closer calibration position: move toward the camera until your torso fills the guide without cropping the chest, waist, hips, or either side of your body.")
        Text("MelroTor should reject a capture rather than guess when framing, posture, side rotation, or arm position is not usable.")
    }

    /**
     * Guide card titled "Follow the prompts", showing [positionTextLambda].
     */
    internal val followPromptsGuideCardLambda: @Composable LazyItemScope.() -> Unit = {
        GuideCard("Follow the prompts", Icons.Outlined.CheckCircle, positionTextLambda)
    }

    /**
     * Invitation to try the app in realistic conditions and to send feedback.
     */
    internal val feedbackTextLambda: @Composable ColumnScope.() -> Unit = {
        Text("Try MelroTor in realistic conditions and use Send Feedback if something feels off or works especially well.")
    }

    /**
     * Guide card titled "Have fun with it", showing [feedbackTextLambda].
     */
    internal val feedbackGuideCardLambda: @Composable LazyItemScope.() -> Unit = {
        GuideCard("Have fun with it", Icons.Outlined.Feedback, feedbackTextLambda)
    }

    /**
     * Padded column with a heart icon and an encouraging message.
     */
    internal val favoriteCardContentLambda: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The heart is decorative: with contentDescription set to null, accessibility services
            // skip it, so the message below has to carry the whole meaning on its own. The tint is
            // read from MaterialTheme during composition rather than fixed, so it follows
            // whichever color scheme the enclosing theme supplies, including light and dark
            // variants. Because this Column sits inside the ElevatedCard content slot, the 18.dp
            // padding insets the icon and text from the card edge, while the card surface itself
            // still fills the full width set by elevatedCardLambda.
            Icon(
                Icons.Outlined.Favorite,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            // The 8.dp spacedBy arrangement adds the only gap between the icon and this text. No
            // spacing is added before the icon or after the text, so the outer 18.dp padding alone
            // sets the top and bottom margins inside the card. The titleMedium style comes from
            // the theme typography, so changing that theme entry resizes this message without any
            // change here. The string is a literal rather than a resource, so it appears in this
            // exact wording whatever the device locale.
            Text(
                "Your body is more than a number. MelroTor is here to help you see changes that the scale alone can miss.",
                style = MaterialTheme.typography.titleMedium
            )
        }
    }

    /**
     * Full-width elevated card wrapping [favoriteCardContentLambda].
     */
    internal val elevatedCardLambda: @Composable LazyItemScope.() -> Unit = {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            content = favoriteCardContentLambda
        )
    }
}
