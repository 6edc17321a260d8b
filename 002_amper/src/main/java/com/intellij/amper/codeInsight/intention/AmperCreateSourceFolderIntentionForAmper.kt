/*
 * A concrete form of the base intention that adds no behaviour of its own.
 */
package com.intellij.amper.codeInsight.intention

class AmperCreateSourceFolderIntentionForAmper : AmperCreateSourceFolderIntentionBase()
