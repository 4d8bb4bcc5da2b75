/*
 * Shows the app's open-source license list on a Compose screen. produceLibraries loads the
 * generated library data from a raw resource. LibrariesContainer draws that list in the Scaffold
 * body and uses innerPadding so the list stays below the top bar and clear of the system bars once
 * edge-to-edge is on. The back arrow only finishes this activity, so nothing here keeps state
 * beyond the screen.
 */
package com.ixnono.sougou

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixnono.sougou.ui.theme.SougouInputEmojiFixerTheme
import com.mikepenz.aboutlibraries.ui.compose.android.produceLibraries
import com.mikepenz.aboutlibraries.ui.compose.m3.LibrariesContainer
import com.mikepenz.aboutlibraries.ui.compose.variant.LibraryBadges

class OpenSourceLicensesActivity : ComponentActivity() {
    /**
     * TopAppBar in Material 3 is marked experimental, and it needs this opt-in to compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState) // 调用父类的 onCreate
        enableEdgeToEdge() // 启用边到边显示模式
        setContent { // 设置 Compose UI 内容
            SougouInputEmojiFixerTheme { // 应用主题
                // The property delegate reads the result as State, so the list redraws when
                // loading completes.
                val libraries by produceLibraries( // 从 raw 资源中加载开源库信息
                    R.raw.aboutlibraries // AboutLibraries 生成的 JSON 文件
                )
                Scaffold( // Scaffold 提供了基本的页面结构
                    topBar = { // 顶部应用栏
                        TopAppBar( // TopAppBar 组件
                            title = { Text(getString(R.string.open_source_licenses)) }, // 显示标题
                            navigationIcon = { // 显示导航图标
                                IconButton( // IconButton 组件
                                    onClick = { finish() } // 点击后关闭当前页面
                                ) {
                                    Icon( // Icon 组件
                                        Icons.AutoMirrored.Rounded.ArrowBack, // 返回箭头图标
                                        "返回" // 内容描述
                                    )
                                }
                            },
                        )
                    },
                ) { innerPadding -> // 页面内容填充
                    LibrariesContainer( // LibrariesContainer 组件，用于显示开源库列表
                        libraries, // 传入加载的开源库信息
                        modifier = Modifier // 设置修饰符
                            .fillMaxSize() // 填充整个屏幕
                            .padding(innerPadding), // 应用内边距
                        contentPadding = PaddingValues(bottom = 24.dp), // 内容底部填充
                        badges = LibraryBadges(version = true), // 显示版本徽章
                        licenseDialogConfirmText = "关闭", // 关闭按钮文本
                    )
                }
            }
        }
    }
}
