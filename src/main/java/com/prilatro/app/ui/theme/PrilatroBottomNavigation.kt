/*
 * Draws a bottom navigation bar: a white bar whose top edge dips under the selected item, a filled
 * circle floating over that dip with the selected icon, and a row of tap cells showing the other
 * icons. The selected index comes from matching currentRoute against the four routes. The dip
 * follows an animated fractional index through FluidNavShape, and the circle follows a separately
 * animated dp offset. Tapping only calls onNavigate, so the bar moves only when the caller passes
 * a new currentRoute.
 */
package com.prilatro.app.ui.theme

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * 极简流体导航栏
 */
@Composable
fun FluidBottomNavigation(
    currentRoute: String,
    onNavigate: (String) -> Unit
) {
    // List order fixes each item's index, which the dip, the circle and the row all use, so the
    // route strings must equal those the caller passes as currentRoute.
    val items = listOf(
        NavItem("notifications", Icons.Filled.Notifications),
        NavItem("bookList", Icons.Filled.Home),
        NavItem("friends", Icons.Filled.People),
        NavItem("profile", Icons.Filled.Person)
    )

    // An unknown route such as "settings" gives -1, which falls back to index 1 ("bookList"), so
    // items[selectedIndex] below stays in range.
    val selectedIndex = items.indexOfFirst { it.route == currentRoute }.takeIf { it != -1 } ?: 1

    // --- 尺寸与动画 ---
    val circleSize = 56.dp
    // The outer and inner boxes are 20dp taller than the bar, which leaves room for the circle
    // drawn at y = 0 above the bar's top edge.
    val barHeight = 70.dp

    // 挖洞动画
    val animatedIndex by animateFloatAsState(
        targetValue = selectedIndex.toFloat(),
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 200f),
        label = "cutoutAnimation"
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(barHeight + 20.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // --- 1. 背景层：带透明洞的浅色胶囊 ---
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(barHeight)
                // 极淡的主题色阴影
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(24.dp),
                    spotColor = NavyPrimary.copy(alpha = 0.2f)
                )
                .clip(FluidNavShape(animatedIndex, items.size))
                .background(Color.White)
        )

        // --- 2. 内容层：浮球与图标栏 ---
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight + 20.dp)
        ) {
            // On a 360dp width with 4 items, each slot is 90dp; for index 2, targetX = 180 + 45 -
            // 28 = 197dp, which puts the circle's center at 225dp, the middle of the third slot.
            val totalWidth = maxWidth
            val singleItemWidth = totalWidth / items.size

            // 浮球中心对齐选中项的中心
            val targetX = (singleItemWidth * selectedIndex) + (singleItemWidth / 2) - (circleSize / 2)

            // This spring uses a lower damping (0.6) than the dip's (0.7), so the circle and the
            // dip can briefly drift apart while moving and meet again at rest.
            val bubbleOffset by animateDpAsState(
                targetValue = targetX,
                animationSpec = spring(dampingRatio = 0.6f, stiffness = 200f),
                label = "bubbleMove"
            )

            // 极简主题色浮球
            Box(
                modifier = Modifier
                    .offset(x = bubbleOffset, y = 0.dp)
                    .size(circleSize)
                    // 浅色模式下的立体感，使用深蓝色投影
                    .shadow(
                        elevation = 8.dp,
                        shape = CircleShape,
                        spotColor = NavyPrimary.copy(alpha = 0.4f)
                    )
                    .background(NavyPrimary, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The selected item's icon appears only here, because the row below leaves its
                // cell empty.
                Icon(
                    imageVector = items[selectedIndex].icon,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White
                )
            }

            // 底部图标栏
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(barHeight),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                items.forEachIndexed { index, item ->
                    val isSelected = index == selectedIndex
                    // 使用 remember 避免重复创建对象
                    val interactionSource = remember { MutableInteractionSource() }
                    // Keyed on onNavigate and item, so a new click lambda is made only when one of
                    // those changes.
                    val onClickAction = remember(onNavigate, item) {
                        { onNavigate(item.route) }
                    }
                    // weight(1f) gives every cell the same width, width / items.size, which
                    // matches singleItemWidth, so the circle and the dip sit over the cell's
                    // center.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = onClickAction
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The selected cell stays clickable although it is empty, and tapping it
                        // calls onNavigate with the current route again.
                        if (!isSelected) {
                            Icon(
                                imageVector = item.icon,
                                contentDescription = null,
                                modifier = Modifier.size(26.dp),
                                tint = NavyPrimary.copy(alpha = 0.4f)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * size is in pixels, and cutoutWidth and cutoutHeight are raw pixels, not dp, so the dip is 220px
 * wide and 65px deep on every density; with a width of 1000px, 4 items and index 1, the center is
 * at 375 and the dip spans 265 to 485.
 */
private fun FluidNavShape(index: Float, itemCount: Int) = GenericShape { size, _ ->
    val itemWidth = size.width / itemCount
    val cutoutWidth = 110f
    val cutoutHeight = 65f
    val cutoutCenterX = itemWidth * index + (itemWidth / 2f)

    moveTo(0f, 0f)
    lineTo(cutoutCenterX - cutoutWidth, 0f)
    // Two mirrored cubic curves run from the top edge down to the lowest point at cutoutCenterX
    // and back up, with control points at one third and one half of cutoutWidth from the center.
    cubicTo(
        cutoutCenterX - (cutoutWidth / 1.5f), 0f,
        cutoutCenterX - (cutoutWidth / 2f), cutoutHeight,
        cutoutCenterX, cutoutHeight
    )
    cubicTo(
        cutoutCenterX + (cutoutWidth / 2f), cutoutHeight,
        cutoutCenterX + (cutoutWidth / 1.5f), 0f,
        cutoutCenterX + cutoutWidth, 0f
    )
    // The path then closes along the right, bottom and left edges, so only the top edge is shaped;
    // the shadow above uses its own rounded rectangle, not this path.
    lineTo(size.width, 0f)
    lineTo(size.width, size.height)
    lineTo(0f, size.height)
    close()
}

/**
 * route is both compared with currentRoute and passed to onNavigate on tap.
 */
data class NavItem(val route: String, val icon: ImageVector)
