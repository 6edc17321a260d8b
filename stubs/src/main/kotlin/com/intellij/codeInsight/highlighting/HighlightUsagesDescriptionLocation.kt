// Stand-in for the IDE host's description location of highlighted usages.
package com.intellij.codeInsight.highlighting

import com.intellij.psi.ElementDescriptionLocation

object HighlightUsagesDescriptionLocation : ElementDescriptionLocation
