/*
 * Builds the formatting model for an Amper file. It reads the Amper custom settings and a spacing
 * builder from the context's code style settings, wraps the root node in an AmperBlock, and passes
 * that block to the platform's PSI-file model.
 */
package com.intellij.amper.langImpl

import com.intellij.formatting.FormattingContext
import com.intellij.formatting.FormattingModel
import com.intellij.formatting.FormattingModelBuilder
import com.intellij.formatting.FormattingModelProvider
import com.intellij.formatting.Indent

class AmperFormattingBuilderModel : FormattingModelBuilder {
    override fun createModel(formattingContext: FormattingContext): FormattingModel {
        val codeStyleSettings = formattingContext.getCodeStyleSettings()
        val amperCodeStyleSettings = codeStyleSettings.getCustomSettings(AmperCodeStyleSettings::class.java)
        val spacingBuilder = createSpacingBuilder(codeStyleSettings)
        // The root block gets a smart continuation indent, together with the custom settings and
        // spacing builder read above.
        val block: AmperBlock = AmperBlock(
            null, formattingContext.getNode(), amperCodeStyleSettings, null,
            Indent.getSmartIndent(Indent.Type.CONTINUATION), null, spacingBuilder
        )
        return FormattingModelProvider.createFormattingModelForPsiFile(
            formattingContext.getContainingFile(),
            block,
            codeStyleSettings
        )
    }
}
