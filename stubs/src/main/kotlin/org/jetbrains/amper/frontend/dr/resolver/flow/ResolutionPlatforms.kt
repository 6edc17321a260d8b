// Stand-in for the build tool's dependency resolution for modules: resolution targets as platforms.
package org.jetbrains.amper.frontend.dr.resolver.flow

import org.jetbrains.amper.dependency.resolution.ResolutionPlatform
import org.jetbrains.amper.frontend.Platform

fun ResolutionPlatform.toPlatform(): Platform = Platform.valueOf(name)
