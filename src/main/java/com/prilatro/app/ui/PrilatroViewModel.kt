/*
 * Exposes repository data to the screens as StateFlows and forwards user actions to the repository
 * in coroutines on viewModelScope. Books, notifications, the unread count and the profile are
 * converted with stateIn, so upstream collection starts with the first collector and stops 5
 * seconds after the last one leaves. Expenses and members of one book sit in private mutable
 * flows, which loadBookData refills for the chosen book. Write actions return at once, and only
 * the two invite methods report the outcome, through callbacks.
 */
package com.prilatro.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prilatro.app.data.Repository
import com.prilatro.app.data.model.AppNotification
import com.prilatro.app.data.model.Book
import com.prilatro.app.data.model.Expense
import com.prilatro.app.data.model.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PrilatroViewModel : ViewModel() {
    
    /**
     * A collector that returns within 5 seconds, such as after a configuration change, reuses the
     * running upstream instead of restarting it.
     */
    val allBooks: StateFlow<List<Book>> = Repository.getBooks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        
    /**
     * Holds the book last passed to loadBookData; it stays empty until that first call.
     */
    private val _currentBookExpenses = MutableStateFlow<List<Expense>>(emptyList())
    val currentBookExpenses = _currentBookExpenses.asStateFlow()
    
    private val _currentBookMembers = MutableStateFlow<List<User>>(emptyList())
    val currentBookMembers = _currentBookMembers.asStateFlow()
    
    /**
     * Kept so the next loadBookData call can cancel the collectors of the previous book.
     */
    private var expensesJob: Job? = null
    private var membersJob: Job? = null
    
    val unreadNotificationCount: StateFlow<Int> = Repository.getUnreadNotificationCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
        
    val notifications: StateFlow<List<AppNotification>> = Repository.getNotifications()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        
    val currentUserProfile: StateFlow<User?> = Repository.getUserProfileFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Cancelling first matters: otherwise the old book's collector would keep running and could
     * overwrite the flows with its data. Until the new flows emit, the previous book's values
     * remain visible.
     */
    fun loadBookData(bookId: String) {
        expensesJob?.cancel()
        expensesJob = viewModelScope.launch {
            Repository.getExpenses(bookId).collect {
                _currentBookExpenses.value = it
            }
        }
        
        membersJob?.cancel()
        membersJob = viewModelScope.launch {
            Repository.getMembersFlow(bookId).collect {
                _currentBookMembers.value = it
            }
        }
    }

    /**
     * The currency falls back to "INR" when callers omit it.
     */
    fun addBook(name: String, description: String, currency: String = "INR") {
        viewModelScope.launch {
            Repository.addBook(name, description, currency)
        }
    }

    fun deleteBook(bookId: String) {
        viewModelScope.launch {
            Repository.deleteBook(bookId)
        }
    }

    fun addExpense(bookId: String, amount: Double, description: String, paidByUserId: String) {
        viewModelScope.launch {
            Repository.addExpense(bookId, amount, description, paidByUserId)
        }
    }

    fun deleteExpense(expenseId: String, bookId: String) {
        viewModelScope.launch {
            Repository.deleteExpense(expenseId, bookId)
        }
    }

    /**
     * Runs directly on the caller's thread rather than in a launched coroutine.
     */
    fun logout() {
        Repository.logout()
    }


    /**
     * One-shot read, unlike the continuous currentBookMembers flow.
     */
    suspend fun getMembers(bookId: String): List<User> {
        return Repository.getMembers(bookId)
    }

    suspend fun getMemberStatuses(bookId: String): Map<String, String> {
        return Repository.getMemberStatuses(bookId)
    }

    /**
     * Any Exception from the repository goes to onError, using its localized message or a fixed
     * fallback when that is null.
     */
    fun inviteMember(bookId: String, email: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                Repository.inviteMember(bookId, email)
                onSuccess()
            } catch (e: Exception) {
                onError(e.localizedMessage ?: "Unknown error occurred")
            }
        }
    }

    fun acceptInvitation(bookId: String, notificationId: String) {
        viewModelScope.launch {
            Repository.acceptInvitation(bookId, notificationId)
        }
    }

    fun declineInvitation(bookId: String, notificationId: String) {
        viewModelScope.launch {
            Repository.declineInvitation(bookId, notificationId)
        }
    }

    fun markAllNotificationsAsRead() {
        viewModelScope.launch {
            Repository.markNotificationsAsRead()
        }
    }

    suspend fun getFriendsProfiles(): List<User> {
        return Repository.getFriendsProfiles()
    }

    /**
     * Takes email before bookId, the reverse of inviteMember, and uses its own fallback message.
     */
    fun inviteExternalUser(email: String, bookId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                Repository.inviteExternalUser(email, bookId)
                onSuccess()
            } catch (e: Exception) {
                onError(e.localizedMessage ?: "Failed to send invitation email")
            }
        }
    }
}
