/*
 * Builds the app's one Compose navigation graph and hosts it in the activity. PrilatroApp creates
 * one nav controller and one PrilatroViewModel, and hands that same view model to every screen
 * that takes one, so those screens share its state. Control starts at the splash route, which
 * moves on to login or the book list depending on Repository.isUserLoggedIn(). After that, screens
 * change destination only through the callbacks built here, each of which calls navController. The
 * Scaffold shows the bottom navigation only on the four tab routes, and all destinations share the
 * same 400 ms fade-and-slide transitions.
 */
package com.prilatro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.prilatro.app.data.Repository
import com.prilatro.app.ui.PrilatroViewModel
import com.prilatro.app.ui.screens.BookDetailScreen
import com.prilatro.app.ui.screens.BookListScreen
import com.prilatro.app.ui.screens.FriendsScreen
import com.prilatro.app.ui.screens.LoginScreen
import com.prilatro.app.ui.screens.MemberScreen
import com.prilatro.app.ui.screens.NotificationScreen
import com.prilatro.app.ui.screens.ProfileScreen
import com.prilatro.app.ui.screens.SignupScreen
import com.prilatro.app.ui.screens.SplashScreen
import com.prilatro.app.ui.screens.VerificationScreen
import com.prilatro.app.ui.theme.FluidBottomNavigation

@Composable
fun PrilatroApp() {
    val navController = rememberNavController()
    // At this level viewModel() is scoped to the activity, not to a back-stack entry, so the
    // screens below share one instance that survives moving between destinations.
    val viewModel: PrilatroViewModel = viewModel()

    // Observe current route
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern, not the filled-in path; a book detail entry reports
    // "bookDetail/{bookId}". Before the graph has an entry it is "", which matches no tab, so the
    // bottom bar stays hidden.
    val currentRoute = navBackStackEntry?.destination?.route ?: ""

    // Always start on the splash screen, which picks the next destination
    val startDestination = "splash"

    // Determine if we should show bottom nav
    val showBottomNav = currentRoute in listOf("bookList", "notifications", "profile", "friends")

    // systemBarsPadding insets the whole scaffold, and paddingValues then keeps the NavHost clear
    // of the bottom bar.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        bottomBar = {
            if (showBottomNav) {
                // Keyed on currentRoute so the comparison uses the tab now shown, which makes
                // tapping the current tab do nothing. Popping up to bookList with saveState keeps
                // bookList as the only entry below a tab and saves the popped tab's stack.
                // restoreState brings that stack back on return. For example, bookList then
                // profile then notifications leaves bookList, notifications on the stack, with
                // profile's state saved.
                val onNavigate = remember(currentRoute, navController) {
                    { route: String ->
                        if (route != currentRoute) {
                            navController.navigate(route) {
                                popUpTo("bookList") { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                }
                FluidBottomNavigation(
                    currentRoute = currentRoute,
                    onNavigate = onNavigate
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        val modifier = Modifier.padding(paddingValues)
        // Stabilized transition lambdas
        val enterTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition> {
            {
                // Forward moves slide toward the start edge and pops slide toward the end edge, so
                // going back reverses the motion. remember with no keys keeps the same lambda
                // across recompositions.
                fadeIn(animationSpec = tween(400)) + slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start, animationSpec = tween(400)
                )
            }
        }
        val exitTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition> {
            {
                fadeOut(animationSpec = tween(400)) + slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start, animationSpec = tween(400)
                )
            }
        }
        val popEnterTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition> {
            {
                fadeIn(animationSpec = tween(400)) + slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.End, animationSpec = tween(400)
                )
            }
        }
        val popExitTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition> {
            {
                fadeOut(animationSpec = tween(400)) + slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.End, animationSpec = tween(400)
                )
            }
        }

        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = modifier,
            enterTransition = enterTransition,
            exitTransition = exitTransition,
            popEnterTransition = popEnterTransition,
            popExitTransition = popExitTransition
        ) {
            // ── Splash ────────────────────────────────────────────────────
            composable("splash") {
                // The inclusive pop removes splash, so back from login or bookList never shows it
                // again.
                val onDone = remember(navController) {
                    {
                        val dest = if (Repository.isUserLoggedIn()) "bookList" else "login"
                        navController.navigate(dest) {
                            popUpTo("splash") { inclusive = true }
                        }
                    }
                }
                SplashScreen(onDone)
            }

            // ── Auth ──────────────────────────────────────────────────────
            composable("login") {
                // Removing login means back from bookList leaves the graph, and launchSingleTop
                // stops a second bookList being pushed if one is already on top.
                val onLogin = remember(navController) {
                    {
                        navController.navigate("bookList") {
                            popUpTo("login") { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
                // Signup is pushed on top of login, so login stays below it on the stack.
                val onSignup = remember(navController) { { navController.navigate("signup") } }
                LoginScreen(onLogin = onLogin, onSignup = onSignup)
            }
            composable("signup") {
                // Signup is replaced by verification, so the stack becomes login, verification;
                // the onDone check below relies on that.
                val onVerify = remember(navController) {
                    {
                        navController.navigate("verification") {
                            popUpTo("signup") { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
                // The explicit type makes the lambda return Unit and not popBackStack's Boolean,
                // matching what SignupScreen takes.
                val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
                SignupScreen(onVerify = onVerify, onBack = onBack)
            }
            composable("verification") {
                val onDone = remember(navController) {
                    {
                        navController.navigate("bookList") {
                            // Verification is popped, and so is login below it after signup, so back
                            // from bookList leaves the app. Profile, when verification was opened
                            // from there, stays on the stack.
                            popUpTo(if (navController.previousBackStackEntry?.destination?.route == "login") "login" else "verification") { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
                // Skipping clears the stack exactly as onDone does, so both exits leave the same
                // stack.
                val onSkip = remember(navController) {
                    {
                        navController.navigate("bookList") {
                            popUpTo(if (navController.previousBackStackEntry?.destination?.route == "login") "login" else "verification") { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
                VerificationScreen(onDone = onDone, onSkip = onSkip)
            }

            // ── Main tabs ─────────────────────────────────────────────────
            composable("bookList") {
                // The id goes into the route string unchanged, and the bookDetail destination
                // reads it back as a string argument.
                BookListScreen(
                    viewModel = viewModel,
                    onBookClick = remember(navController) { { id: String -> navController.navigate("bookDetail/$id") } }
                )
            }
            composable("friends") {
            }
            composable("add") {
            }
            composable("notifications") {
                // From a tab reached through the bottom bar, popping returns to the bookList kept
                // below it.
                NotificationScreen(viewModel = viewModel, onBack = remember(navController) { { navController.popBackStack() } })
            }
            composable("friends") {
                FriendsScreen(viewModel = viewModel, onBack = remember(navController) { { navController.popBackStack() } })
            }
            composable("profile") {
                // onVerificationNeeded pushes verification on top of profile, so the
                // previous-entry check in the verification callbacks sees profile, not login.
                ProfileScreen(
                    viewModel = viewModel,
                    onBack = remember(navController) { { navController.popBackStack() } },
                    onVerificationNeeded = remember(navController) { { navController.navigate("verification") } }
                )
            }

            // ── Book Detail ───────────────────────────────────────────────
            composable(
                "bookDetail/{bookId}",
                arguments = listOf(navArgument("bookId") { type = NavType.StringType })
            ) { backStack ->
                val bookId = backStack.arguments?.getString("bookId") ?: ""
                // A missing argument falls back to "", so the screen receives an empty id instead
                // of null.
                BookDetailScreen(
                    bookId = bookId,
                    viewModel = viewModel,
                    onBack = remember(navController) { { navController.popBackStack() } },
                    onMemberClick = remember(navController) { { memberId: String -> navController.navigate("members/$memberId") } }
                )
            }

            // ── Member Profile ────────────────────────────────────────────
            composable(
                "members/{bookId}",
                arguments = listOf(navArgument("bookId") { type = NavType.StringType })
            ) { backStack ->
                val bookId = backStack.arguments?.getString("bookId") ?: ""
                // bookId here holds whatever segment onMemberClick put after "members/".
                MemberScreen(
                    bookId = bookId,
                    viewModel = viewModel,
                    onBack = remember(navController) { { navController.popBackStack() } }
                )
            }
        }
    }
}

/**
 * Hosts the whole UI; nothing is read from savedInstanceState beyond what the superclass restores.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The default MaterialTheme supplies the colorScheme that the Scaffold reads for its
            // background.
            MaterialTheme {
                PrilatroApp()
            }
        }
    }
}
