package com.intellij.amper.codeInsight.documentation

private const val RESOURCE_PREFIX = "/documentation"
/**
 * The same page that AmperDocumentationTarget resolves relative anchors against.
 */
private const val BASE_URI = "https://github.com/JetBrains/amper/blob/HEAD/docs/Documentation.md"
