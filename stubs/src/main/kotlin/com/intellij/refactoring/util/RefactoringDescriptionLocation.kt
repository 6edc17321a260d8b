// Stand-in for the IDE host's description location of refactoring dialogs.
package com.intellij.refactoring.util

import com.intellij.psi.ElementDescriptionLocation

object RefactoringDescriptionLocation : ElementDescriptionLocation
