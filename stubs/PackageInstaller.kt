// Stand-in for the phone's package installer: it installs nothing and records each file it is
// handed.
package com.fentafen.booksort.stubs

import java.io.File

object PackageInstaller {
    val installed = mutableListOf<File>()

    fun install(file: File) {
        installed += file
        println("[安装器] 收到安装包 ${file.absolutePath}（${file.length()} 字节）")
    }
}
