// Stand-in for the IDE host's tree node descriptor: only its coloured text fragment.
package com.intellij.ide.util.treeView

import com.intellij.ui.SimpleTextAttributes

abstract class PresentableNodeDescriptor {
    class ColoredFragment(val text: String, val attributes: SimpleTextAttributes)
}
