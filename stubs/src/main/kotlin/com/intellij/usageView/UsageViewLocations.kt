// Stand-in for the IDE host's usage view description locations: the kind of an element and its short and long names.
package com.intellij.usageView

import com.intellij.psi.ElementDescriptionLocation

object UsageViewTypeLocation : ElementDescriptionLocation
object UsageViewShortNameLocation : ElementDescriptionLocation
object UsageViewLongNameLocation : ElementDescriptionLocation
