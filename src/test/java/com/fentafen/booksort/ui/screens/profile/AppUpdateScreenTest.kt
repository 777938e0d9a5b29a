/*
 * Steps one AppUpdateScreen through four states by reassigning a Compose-observed model: nothing
 * checked yet, a release found, downloading and downloaded. Each state must offer only its own
 * action. The recorded clicks must come out as check, download, install and back, in that order.
 */
package com.fentafen.booksort.ui.screens.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentafen.booksort.update.AppReleaseInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class AppUpdateScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachStateOffersItsOneAction() {
        val release = AppReleaseInfo(134, "0.2.23", "书筛 0.2.23", "修复问题", "/file")
        // The model is held in mutableStateOf, so each reassignment recomposes the same screen
        // instead of setting content again.
        var model by mutableStateOf(AppUpdateScreenModel("0.2.22", "尚未检查更新"))
        val clicks = mutableListOf<String>()
        rule.setContent {
            AppUpdateScreen(model, { clicks += "back" }, { clicks += "check" }, { clicks += "download" }, { clicks += "install" })
        }
        rule.onNodeWithText("当前版本：0.2.22").assertIsDisplayed()
        rule.onNodeWithText("检查更新").performClick()

        model = model.copy(release = release)
        rule.onNodeWithText("最新版本：0.2.23").assertIsDisplayed()
        rule.onNodeWithText("下载更新").performClick()

        // While busy, the download button disappears, back is disabled and progress shows as a
        // percentage.
        model = model.copy(busy = true, progress = 40)
        rule.onNodeWithText("下载进度 40%").assertIsDisplayed()
        rule.onNodeWithText("返回").assertIsNotEnabled()
        rule.onAllNodesWithText("下载更新").assertCountEquals(0)

        // Once downloaded and no longer busy, install and back both respond.
        model = model.copy(busy = false, downloaded = true)
        rule.onNodeWithText("安装更新").performClick()
        rule.onNodeWithText("返回").performClick()
        assertEquals(listOf("check", "download", "install", "back"), clicks)
    }
}
