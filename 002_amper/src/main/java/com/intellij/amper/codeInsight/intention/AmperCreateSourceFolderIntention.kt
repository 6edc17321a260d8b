/*
 * Subclasses the source-folder intention base without overriding anything.
 */
package com.intellij.amper.codeInsight.intention

class AmperCreateSourceFolderIntention : AmperCreateSourceFolderIntentionBase()
