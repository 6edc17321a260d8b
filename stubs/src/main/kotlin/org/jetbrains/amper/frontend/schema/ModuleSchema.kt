// Stand-in for the build tool's frontend library: the schema of module, template and project files,
// each key a documented property.
package org.jetbrains.amper.frontend.schema

import org.jetbrains.amper.frontend.api.SchemaDoc
import org.jetbrains.amper.frontend.api.Shorthand

@SchemaDoc("A template: settings and dependencies that the modules applying it share")
interface Template {
    @SchemaDoc("Templates whose settings and dependencies this file takes, as paths to `*.module-template.yaml` files")
    val apply: List<String>

    @SchemaDoc("Names for groups of platforms, usable as `@name` qualifiers")
    val aliases: Map<String, List<String>>

    @SchemaDoc("Maven repositories to resolve the dependencies from, besides Maven Central and Google")
    val repositories: List<Repository>

    @SchemaDoc("The libraries and modules the sources depend on; `dependencies@jvm` adds those of one platform")
    val dependencies: List<Dependency>

    @SchemaDoc("The libraries and modules the tests depend on, besides those of the sources")
    val `test-dependencies`: List<Dependency>

    @SchemaDoc("How the sources are compiled and packaged; `settings@jvm` sets those of one platform")
    val settings: Settings

    @SchemaDoc("Settings of the tests that differ from those of the sources")
    val `test-settings`: Settings
}

/**
 * The tool's module schema has more keys than this stub, such as `module` for the layout; here a
 * module has only `product` besides the keys of a template.
 */
@SchemaDoc("A module: what it produces, from which dependencies and with which settings")
interface Module : Template {
    @SchemaDoc("What the module produces (`lib`, `jvm/app`, `android/app`, ...) and for which platforms")
    val product: ModuleProduct
}

@SchemaDoc("The product of a module")
interface ModuleProduct {
    @Shorthand
    @SchemaDoc("The product type: `lib`, `jvm/app`, `jvm/lib`, `android/app`, `ios/app`, ...")
    val type: String

    @SchemaDoc("The platforms to build for; an app's product type has its own")
    val platforms: List<String>
}

@SchemaDoc("A Maven repository")
interface Repository {
    @Shorthand
    @SchemaDoc("The URL of the repository")
    val url: String

    @SchemaDoc("The name of the repository, to find its credentials by")
    val id: String
}

@SchemaDoc("A project: the modules it is made of")
interface AmperProject {
    @SchemaDoc("The module directories of the project, as paths or globs relative to the project file")
    val modules: List<String>
}

/** A dependency: written as its notation, alone or as the key of these options. */
@SchemaDoc("A dependency")
sealed class Dependency {
    @Shorthand
    @SchemaDoc("When the dependency is on the class path: `all` (default), `compile-only` or `runtime-only`")
    val scope: String = "all"

    @Shorthand
    @SchemaDoc("Whether the modules that depend on this one get the dependency too")
    val exported: Boolean = false
}

/**
 * Unlike the tool's classes, which hold the notation itself (for instance the coordinates of a
 * Maven dependency), these stub subclasses declare no property for it, so only `scope` and
 * `exported` describe them.
 */
@SchemaDoc("A library of the version catalog, written `\$libs.alias`")
class CatalogDependency : Dependency()

@SchemaDoc("Another module of the project, written as the relative path of its directory (`./lib`, `../shared`)")
class InternalDependency : Dependency()

@SchemaDoc("A Maven library, written `group:artifact:version`")
class ExternalMavenDependency : Dependency()
