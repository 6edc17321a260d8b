// Stand-in for the IDE host's TOML plug-in: for now only the marker of TOML PSI files (the TOML
// parser and PSI come in a later round).
package org.toml.lang.psi

import com.intellij.psi.PsiFile

interface TomlFile : PsiFile
