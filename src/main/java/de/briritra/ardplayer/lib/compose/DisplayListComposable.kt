/*
 * Renders a DisplayList as a sheet: a header row, then the list's child nodes in a scrolling body.
 * ComposeDisplayNodes groups neighbouring nodes by displayMode, so runs of inline nodes share one
 * FlowRow and each block node is laid out alone. ComposeNodeBase maps each node type to its own
 * composable and recurses into container nodes. Sizes, padding and flags come from
 * LocalDisplayListStyle. LocalSystemConfig decides whether focus is requested on TV, and
 * LocalRenderModel decides whether size changes snap or spring.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.size
import de.briritra.ardplayer.lib.R

import de.briritra.ardplayer.lib.compose.layouts.FlowRow
import de.briritra.ardplayer.lib.compose.layouts.MainAxisAlignment
import de.briritra.ardplayer.lib.compose.modifiers.dpadFocusHighlight
import de.briritra.ardplayer.lib.compose.modifiers.dpadVerticalScrolling
import de.briritra.ardplayer.lib.compose.modifiers.presentationOnly
import de.briritra.ardplayer.lib.compose.nodes.input.ComposeNodeButton
import de.briritra.ardplayer.lib.compose.nodes.input.ComposeNodeCheckbox
import de.briritra.ardplayer.lib.compose.nodes.input.ComposeNodeSelect
import de.briritra.ardplayer.lib.compose.nodes.input.ComposeNodeSelectGroup
import de.briritra.ardplayer.lib.compose.nodes.input.ComposeNodeSlider
import de.briritra.ardplayer.lib.compose.nodes.input.ComposeNodeTextInput
import de.briritra.ardplayer.lib.compose.nodes.text.ComposeNodeByline
import de.briritra.ardplayer.lib.compose.nodes.text.ComposeNodeChip
import de.briritra.ardplayer.lib.compose.nodes.text.ComposeNodeHeading
import de.briritra.ardplayer.lib.compose.nodes.text.ComposeNodeParagraph
import de.briritra.ardplayer.lib.compose.nodes.views.ComposeNodeJumpmark
import de.briritra.ardplayer.lib.compose.nodes.views.ComposeNodeLoadingIndicator
import de.briritra.ardplayer.lib.compose.nodes.views.ComposeNodeMultiStreamEntry
import de.briritra.ardplayer.lib.compose.nodes.views.ComposeNodeRadioClip
import de.briritra.ardplayer.lib.compose.nodes.views.ComposeNodeRadioShow
import de.briritra.ardplayer.lib.compose.nodes.views.ComposeNodeTeaser
import de.briritra.ardplayer.lib.model.displayList.DisplayList
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeBase
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeButton
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeByline
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeCheckbox
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChip
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeHContainer
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeHeading
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeJumpmark
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeLoadingIndicator
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeMultiStreamEntry
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeParagraph
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioClip
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioShow
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeScrollingHContainer
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeSelect
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeSelectGroup
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeSlider
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeTeaser
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeTextInput
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdatingVContainer
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeVContainer
import de.briritra.ardplayer.lib.utils.chunkedBy
import de.briritra.ardplayer.lib.utils.dpFloat

/**
 * Static local, so a new provided value recomposes the whole subtree below the provider; without a
 * provider a default SystemConfig() is used.
 */
val LocalSystemConfig: ProvidableCompositionLocal<SystemConfig> = staticCompositionLocalOf {
  SystemConfig()
}
/**
 * Static local read by ComposeDisplayList for its size animation; without a provider a default
 * DisplayListRenderModel() is used.
 */
val LocalRenderModel: ProvidableCompositionLocal<DisplayListRenderModel> = staticCompositionLocalOf {
  DisplayListRenderModel()
}

/**
 * Builds the header column and the body column inside one Surface; back, close and header taps
 * call into displayList directly.
 */
@Composable
fun ComposeDisplayList(
  @PreviewParameter(DisplayListPreview::class, limit = 1) displayList: DisplayList,
  spacing: Dp = 0.dp,
  modifier: Modifier = Modifier,
) = with(LocalDisplayListStyle.current) {
  Surface(modifier, shape = sheetShape) {
    // The same scroll state feeds dpadVerticalScrolling on the outer column and verticalScroll on
    // the body column, so D-pad scrolling moves the body while the header keeps its own separate
    // scroll state.
    val state = rememberScrollState()
    val model = LocalRenderModel.current
    // Size changes jump at once while model.contentSizeAnimating is true and use a spring
    // animation otherwise.
    Column(Modifier
      .dpadVerticalScrolling(state)
      .animateContentSize(animationSpec = if (model.contentSizeAnimating) snap() else spring()),
    ) {
      // The header column fills the width and scrolls on its own state; with a close button it has
      // no click handler at all.
      Column(
        modifier = (if (showCloseButton) Modifier else Modifier.clickable(
          // without a close button, tapping the sheet header closes the list
          interactionSource = remember { MutableInteractionSource() },
          indication = null,
        ) { displayList.close() }).verticalScroll(rememberScrollState()).fillMaxWidth()
      ) {
        // Without a close button a small centred bar, 36 by 4 dp with 2 dp corners at 10% alpha,
        // is drawn above the header.
        if (!showCloseButton) {
          Box(Modifier
            .padding(8.dp)
            .width(36.dp)
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .alpha(0.1f)
            .background(MaterialTheme.colors.onPrimary)
            .align(Alignment.CenterHorizontally)
          )
        }
        // The header box is iconSizeLarge tall when a close button or a title is shown, and only
        // half that when neither is, so an empty header takes less room.
        Box(Modifier
          .padding(top = paddingV / 5, bottom = paddingV)
          .height(if (showCloseButton || displayList.title.isNotBlank()) iconSizeLarge else iconSizeLarge / 2)
          .fillMaxWidth()
        ) {
          // The back button has no align modifier, so it sits at the box's top start.
          if (displayList.showBack) {
            IconButton(onClick = displayList::back, modifier = Modifier.dpadFocusHighlight()) {
              Icon(painterResource(R.drawable.ardplayer_icon_back), "Zurück", Modifier.size(iconSizeLarge), tint = MaterialTheme.colors.primary)
            }
          }
          if (showCloseButton || displayList.title.isNotBlank()) {
            // With a close button the title is start-aligned, otherwise centred. Start padding is
            // paddingH without a back button and iconSizeLarge with one, in both remaining
            // branches, so the title clears the back icon. End padding is iconSizeLarge to clear
            // the close icon, otherwise paddingH.
            DisplayListTitle(
              displayList.title, modifier = Modifier.align(
                if (showCloseButton) Alignment.CenterStart
                else Alignment.Center
              ).padding(
                start = if (!displayList.showBack) paddingH
                else if (showCloseButton) iconSizeLarge
                else iconSizeLarge, end = if (showCloseButton) iconSizeLarge
                else paddingH
              )
            )
          }

          // close button at the end, otherwise a divider below a title
          if (showCloseButton) {
            // Aligned to the end of the header box, opposite the back button.
            IconButton(
              onClick = displayList::close,
              modifier = Modifier.align(Alignment.CenterEnd).dpadFocusHighlight()
            ) {
              Icon(painterResource(R.drawable.ardplayer_icon_close), "Schliessen", Modifier.size(iconSizeLarge), tint = MaterialTheme.colors.primary)
            }
          } else if (displayList.title.isNotBlank()) {
            // A 1 dp line at 10% alpha, inset by paddingH on both sides, drawn along the bottom
            // edge of the header box.
            Box(Modifier
              .padding(horizontal = paddingH)
              .fillMaxWidth()
              .height(1.dp)
              .alpha(0.1f)
              .background(MaterialTheme.colors.onPrimary)
              .align(Alignment.BottomCenter)
            )
          }
        }
      }

      // If any child is a DisplayNodeSelectGroup, the body gets no verticalScroll; otherwise it
      // scrolls with the state shared with the outer column.
      Column(if (displayList.children.any { it is DisplayNodeSelectGroup }) Modifier.fillMaxWidth() else Modifier.verticalScroll(state).fillMaxWidth()) {
        ComposeDisplayNodes(displayList.children)

        // bottom padding
        Spacer(Modifier.height(spacing + paddingV))
      }
    }
  }
}

/**
 * Lays out a flat node list by splitting it into chunks and handing each chunk to ComposeNodeBase,
 * directly or inside a FlowRow.
 */
@Composable
fun ComposeDisplayNodes(nodes: List<DisplayNodeBase>) = with(LocalDisplayListStyle.current) {
  // Shared modifier: full width, paddingH at the sides and half of paddingV above and below, so
  // two stacked nodes end up a full paddingV apart.
  val modifier = Modifier.fillMaxWidth().padding(horizontal = paddingH, vertical = paddingV / 2)
  // A new chunk starts when the display mode changes or the next node is BLOCK. Inline runs stay
  // together and every block node is its own chunk. Example: Byline, Chip, Paragraph, pill Button,
  // Checkbox gives [Byline, Chip], [Paragraph], [Button, Checkbox].
  nodes.asSequence()
    .chunkedBy { prev, next -> prev.displayMode != next.displayMode || next.displayMode == BLOCK }
    .forEachIndexed { i, chunk ->
      if (chunk.size == 1) {
        val next = chunk.first()
        // A lone inline node is wrapped in the padded Box rather than given the modifier itself.
        if (next.displayMode == INLINE)
          Box(modifier) {
            ComposeNodeBase(next, i > 0)
          }
        else ComposeNodeBase(next, i > 0, if (next is DisplayNodeScrollingHContainer) Modifier
          .fillMaxWidth()
          .padding(horizontal = 0.dp, vertical = paddingV / 2)
        else if (next is DisplayNodeButton) Modifier.padding(
          horizontal = paddingH, vertical = paddingV / 2
        ) else modifier)
      } else {
        // Inline runs wrap within one FlowRow; every node in the run gets cont = false, whatever
        // its position.
        FlowRow(modifier) {
          // prev tracks the node drawn just before, so a separator goes only between two adjacent
          // bylines and never before the first.
          var prev: DisplayNodeBase? = null
          chunk.forEach { next ->
            // separator between consecutive bylines
            if (next is DisplayNodeByline && prev is DisplayNodeByline)
              // The separator is a newly built byline that is not in the node list, drawn with a
              // presentationOnly modifier; for Byline, Byline, Chip exactly one separator appears.
              ComposeNodeBase(DisplayNodeByline("|", null, null, null, false), false, Modifier.presentationOnly())
            ComposeNodeBase(next, false)
            prev = next
          }
        }
      }
    }
}

/**
 * Shows the title on one line, cut with an ellipsis when too long, and marks it as a heading in
 * the semantics tree.
 */
@Composable
fun DisplayListTitle(
  @PreviewParameter(LoremIpsum::class, limit = 3) content: String,
  modifier: Modifier = Modifier
) = with(LocalDisplayListStyle.current) {
  Text(content, modifier.semantics { heading() }, fontSize = fontSizeTitle, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

// inline nodes share a flow row with their inline neighbours, block nodes stand alone
val DisplayNodeBase.displayMode: Int get() = when(this) {
  is DisplayNodeByline, is DisplayNodeChip -> INLINE
  is DisplayNodeButton -> if (pill || !endIcon.isNullOrBlank()) INLINE else BLOCK
  is DisplayNodeCheckbox, is DisplayNodeTextInput -> INLINE
  is DisplayNodeParagraph, is DisplayNodeHeading, is DisplayNodeSelect,
  is DisplayNodeSlider, is DisplayNodeTeaser, is DisplayNodeJumpmark, is DisplayNodeRadioClip, is DisplayNodeRadioShow,
  is DisplayNodeMultiStreamEntry, is DisplayNodeSelectGroup,
  is DisplayNodeHContainer, is DisplayNodeScrollingHContainer, is DisplayNodeVContainer, is DisplayNodeUpdatingVContainer,
  is DisplayNodeLoadingIndicator -> BLOCK
}

/**
 * Applies focus handling to the modifier, then dispatches on the node type; cont is passed on only
 * to headings, and container nodes call back into this function for their children.
 */
@Composable
fun ComposeNodeBase(node: DisplayNodeBase, cont: Boolean, modifier: Modifier = Modifier): Unit = with(LocalDisplayListStyle.current) {
  // remember and LaunchedEffect sit inside this branch, so their state exists only while the node
  // asks for focus; both effects are keyed on node and run again when a different node instance
  // arrives.
  val nodeModifier = if (node.isFocusRequested) {
    // Keyboard or D-pad focus is requested only on TV; other devices only scroll the node into
    // view.
    val focus = if (LocalSystemConfig.current.isTV) {
      val focusRequester = remember { FocusRequester() }
      LaunchedEffect(node) { focusRequester.requestFocus() }
      Modifier.focusRequester(focusRequester)
    } else Modifier
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val cfg = LocalConfiguration.current
    // Asks the scrolling parents to show a rectangle from the node's top down through
    // cfg.screenHeightDp passed through dpFloat, so the node is brought toward the top rather than
    // just barely into view.
    LaunchedEffect(node) { bringIntoViewRequester.bringIntoView(Rect(0f, 0f, 0f, cfg.screenHeightDp.dpFloat)) }
    modifier.then(focus).bringIntoViewRequester(bringIntoViewRequester)
  } else modifier
  when (node) {
    is DisplayNodeLoadingIndicator -> ComposeNodeLoadingIndicator(node, nodeModifier)
    is DisplayNodeByline -> ComposeNodeByline(node, nodeModifier)
    is DisplayNodeChip -> ComposeNodeChip(node, nodeModifier)
    is DisplayNodeParagraph -> ComposeNodeParagraph(node, nodeModifier)
    is DisplayNodeHeading -> ComposeNodeHeading(node, nodeModifier, cont)
    is DisplayNodeButton -> ComposeNodeButton(node, nodeModifier)
    is DisplayNodeCheckbox -> ComposeNodeCheckbox(node, nodeModifier)
    is DisplayNodeTextInput -> ComposeNodeTextInput(node, nodeModifier)
    is DisplayNodeTeaser -> ComposeNodeTeaser(node, nodeModifier)
    is DisplayNodeJumpmark -> ComposeNodeJumpmark(node, nodeModifier)
    is DisplayNodeRadioClip -> ComposeNodeRadioClip(node, nodeModifier)
    is DisplayNodeRadioShow -> ComposeNodeRadioShow(node, nodeModifier)
    is DisplayNodeMultiStreamEntry -> ComposeNodeMultiStreamEntry(node, nodeModifier)
    is DisplayNodeSelectGroup -> ComposeNodeSelectGroup(node, nodeModifier)
    is DisplayNodeSelect -> ComposeNodeSelect(node, nodeModifier)
    is DisplayNodeSlider -> ComposeNodeSlider(node, nodeModifier)
    is DisplayNodeHContainer -> FlowRow(
      nodeModifier.offset(y = -paddingV / 2),
      mainAxisAlignment = MainAxisAlignment.Center,
    ) { node.children.forEach { next -> ComposeNodeBase(next, false) } }
    is DisplayNodeScrollingHContainer -> Row(nodeModifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
      // The first child gets start padding and the last gets end padding, so the row scrolls edge
      // to edge but rests inset by paddingH. With a single child, i == 0 matches first, so it gets
      // start padding only.
      val last = node.children.lastIndex
      node.children.forEachIndexed { i, next -> ComposeNodeBase(next, false, if (i == 0) Modifier.padding(start = paddingH) else if(i == last) Modifier.padding(end = paddingH) else Modifier) }
    }
    is DisplayNodeVContainer -> Column(nodeModifier) {
      // Children stack vertically; every child but the first gets cont = true.
      node.children.forEachIndexed { i, next -> ComposeNodeBase(next, i > 0) }
    }
    is DisplayNodeUpdatingVContainer -> Column(nodeModifier) {
      // Laid out the same way as DisplayNodeVContainer: children stacked in order, with cont true
      // for all but the first.
      node.children.forEachIndexed { i, next -> ComposeNodeBase(next, i > 0) }
    }
  }
}

/**
 * displayMode codes; the code only tests them with == and !=, so only their being different
 * counts.
 */
private const val INLINE = 0
private const val BLOCK = 2
