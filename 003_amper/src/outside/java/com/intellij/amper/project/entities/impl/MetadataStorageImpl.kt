/*
 * Describes, as metadata objects, the shape of each Amper workspace entity and entity source in
 * the IntelliJ workspace model, down to every nested value class and enum those entities carry.
 * initializeMetadata builds one description per registered type, nesting each value class inside
 * the property that holds it, and passes each top-level description to addMetadata, which comes
 * from MetadataStorageBase. initializeMetadataHash then pairs fully qualified names with fixed
 * integers through addMetadataHash. Every class, enum and entity described in the first method,
 * plus the two entity-source supertypes, has exactly one entry in the second. Types named only by
 * reference, such as VirtualFileUrl, ModuleEntity and LibraryEntity, have none.
 */
package com.intellij.amper.project.entities.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtendableClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.StorageTypeMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

/**
 * A singleton holding no state of its own: everything it knows is pushed into the base class
 * through the two overrides below. Nested structures are not shared between entities but spelled
 * out again each time they occur, so a change to one model class must be copied into every place
 * it appears.
 */
object MetadataStorageImpl : MetadataStorageBase() {

  /**
   * Builds ten descriptions in a fixed sequence and registers each as soon as it is built: six
   * entity sources first, then the entities AmperFragmentEntity, AmperIdeStateEntity,
   * AmperLibraryExtensionEntity and AmperModelEntity. Value classes, abstract classes and enums
   * have no separate addMetadata call; they exist only nested inside the property that uses them.
   * Within each value class and enum, properties and enum constants are listed in alphabetical
   * order. That is not necessarily the order in which they are declared, so don't read meaning
   * into a constant's position.
   */
  override fun initializeMetadata() {
    // The second argument of PrimitiveType is nullability, false here. This one instance is reused
    // for every non-null Boolean below, such as compile, exported, runtime, isTest, isLeaf,
    // isFriend, enabled, progressiveMode and suppressWarnings.
    val primitiveTypeBooleanNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", false)
    // Shared by every non-null String property, for example coordinates, name, modifier,
    // targetName, applicationId, namespace, the plugin id and the Maven repository url. It also
    // serves as the element type of freeCompilerArgs and optIns.
    val primitiveTypeStringNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("String", false)
    // Used only as the outer type of a ParameterizedType. The element type goes in the
    // ParameterizedType's own argument list, so this single instance describes List of Notation,
    // Link, VirtualFileUrl, Fragment, Module, String and so on alike.
    val primitiveTypeListNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("List", false)
    // Only the platforms and settings properties use it, so those two collections are described as
    // sets, while every other collection in this file is described as a list.
    val primitiveTypeSetNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Set", false)
    // Nullable String, used for apiVersion, languageVersion, mainClass, the ComposeSettings
    // version and the MavenCoordinates classifier. A null here is a legal stored value, unlike the
    // many non-null strings above.
    val primitiveTypeStringNullable = ValueTypeMetadata.SimpleType.PrimitiveType("String", true)
    // Used only by KotlinSettings.optIns. The list itself may be null, but its elements are
    // non-null Strings, so a stored value is either null or a list with no null entries.
    val primitiveTypeListNullable = ValueTypeMetadata.SimpleType.PrimitiveType("List", true)
    // Non-null Int, used for compileSdk, minSdk and targetSdk in AndroidSettings and for the size
    // property of AmperSyncStage.
    val primitiveTypeIntNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Int", false)
    // Nullable Int, used only by AndroidSettings.maxSdk and JvmSettings.targetVersion. Both may be
    // absent, whereas the other three SDK levels may not.
    val primitiveTypeIntNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Int", true)

    // A single variable is reused for all ten descriptions. Each value is passed to addMetadata
    // before the next assignment replaces it, so the call must stay right after each assignment.
    // StorageTypeMetadata is declared as the type because class, object and entity descriptions
    // must all fit.
    var typeMetadata: StorageTypeMetadata

    // An entity source modelled as a class with one property, virtualFileUrl. VirtualFileUrl is
    // referenced through KnownClass, by name only and without a list of its properties, and is
    // nullable here (true). The supertypes are AmperEntitySource, then EntitySource; all six
    // sources below carry these same two supertypes.
    typeMetadata = FinalClassMetadata.ClassMetadata(
      "com.intellij.amper.project.entities.AmperIdeStateEntitySource",
      listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true), false, false, false, false)),
      listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"))
    // Registers the description. The four trailing Boolean flags of OwnPropertyMetadata are false
    // for every property in this method, so no property here is described as having any of the
    // behaviour those flags turn on.
    addMetadata(typeMetadata)

    // Same shape as the source above, except that virtualFileUrl is non-null (false). A stored
    // AmperModuleEntitySource therefore always carries a URL.
    typeMetadata = FinalClassMetadata.ClassMetadata(
      "com.intellij.amper.project.entities.AmperModuleEntitySource",
      listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false)),
      listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"))
    // Registers the module entity source.
    addMetadata(typeMetadata)

    // Structurally identical to AmperModuleEntitySource: one non-null virtualFileUrl property and
    // the same two supertypes. The two are told apart only by their fully qualified names.
    typeMetadata = FinalClassMetadata.ClassMetadata(
      "com.intellij.amper.project.entities.AmperRootModuleEntitySource",
      listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false)),
      listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"))
    // Registers the root-module entity source.
    addMetadata(typeMetadata)

    // ObjectMetadata instead of ClassMetadata, so this source is described as a Kotlin object
    // rather than a class that gets instantiated. It still declares a nullable virtualFileUrl,
    // matching AmperIdeStateEntitySource.
    typeMetadata = FinalClassMetadata.ObjectMetadata(
      "com.intellij.amper.project.entities.AmperProjectLibraryEntitySource",
      listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true), false, false, false, false)),
      listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"))
    // Registers the project-library entity source.
    addMetadata(typeMetadata)

    // Non-null virtualFileUrl. Across all six sources, Module, RootModule and Model require a URL,
    // while IdeState, ProjectLibrary and Preview allow it to be null.
    typeMetadata = FinalClassMetadata.ClassMetadata(
      "com.intellij.amper.project.entities.AmperModelEntitySource",
      listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false)),
      listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"))
    // Registers the model entity source.
    addMetadata(typeMetadata)

    // The second source described with ObjectMetadata. Like the project-library source, it has a
    // nullable virtualFileUrl.
    typeMetadata = FinalClassMetadata.ObjectMetadata(
      "com.intellij.amper.project.entities.AmperPreviewEntitySource",
      listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true), false, false, false, false)),
      listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"))
    // Registers the last of the six sources. The entities that follow type their entitySource
    // property by name as the EntitySource base, not as any of these six classes.
    addMetadata(typeMetadata)

    // Three own properties: entitySource; fragment, which holds a full AmperModel$Fragment value
    // whose structure is spelled out inline; and module, a one-to-one, non-null reference to a
    // ModuleEntity. The extension property amperFragment, declared on ModuleEntity, points back
    // with a nullable one-to-one child reference, so a module may exist with no fragment entity
    // but carries at most one. The Fragment tree written here appears again, identically, inside
    // AmperModelEntity, and the Platform enum appears in it a third time.
    typeMetadata = EntityMetadata(
      "com.intellij.amper.project.entities.AmperFragmentEntity",
      listOf(
        OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false),
        OwnPropertyMetadata("fragment", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
          "com.intellij.amper.project.entities.AmperModel\$Fragment",
          listOf(
            OwnPropertyMetadata("externalDependencies", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(ExtendableClassMetadata.AbstractClassMetadata(
                "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation",
                emptyList(),
                listOf(
                  FinalClassMetadata.ClassMetadata(
                    "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$MavenDependency",
                    listOf(
                      OwnPropertyMetadata("compile", primitiveTypeBooleanNotNullable, false, false, false, false),
                      OwnPropertyMetadata("coordinates", primitiveTypeStringNotNullable, false, false, false, false),
                      OwnPropertyMetadata("exported", primitiveTypeBooleanNotNullable, false, false, false, false),
                      OwnPropertyMetadata("runtime", primitiveTypeBooleanNotNullable, false, false, false, false),
                    ),
                    listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation")),
                  FinalClassMetadata.ClassMetadata(
                    "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$ModuleDependency",
                    listOf(
                      OwnPropertyMetadata("compile", primitiveTypeBooleanNotNullable, false, false, false, false),
                      OwnPropertyMetadata("exported", primitiveTypeBooleanNotNullable, false, false, false, false),
                      OwnPropertyMetadata("runtime", primitiveTypeBooleanNotNullable, false, false, false, false),
                      OwnPropertyMetadata("targetName", primitiveTypeStringNotNullable, false, false, false, false),
                    ),
                    listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation")),
                )), false),
            )), false, false, false, false),
            OwnPropertyMetadata("fragmentDependencies", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                "com.intellij.amper.project.entities.AmperModel\$Fragment\$Link",
                listOf(
                  OwnPropertyMetadata("isFriend", primitiveTypeBooleanNotNullable, false, false, false, false),
                  OwnPropertyMetadata("targetModuleName", primitiveTypeStringNotNullable, false, false, false, false),
                  OwnPropertyMetadata("targetName", primitiveTypeStringNotNullable, false, false, false, false),
                ),
                emptyList()), false),
            )), false, false, false, false),
            OwnPropertyMetadata("generatedClassesRootUrls", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
            )), false, false, false, false),
            OwnPropertyMetadata("generatedResourceRootUrls", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
            )), false, false, false, false),
            OwnPropertyMetadata("generatedSourceRootUrls", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
            )), false, false, false, false),
            OwnPropertyMetadata("isTest", primitiveTypeBooleanNotNullable, false, false, false, false),
            OwnPropertyMetadata("modifier", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("moduleUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false),
            OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("platforms", ValueTypeMetadata.ParameterizedType(primitiveTypeSetNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
                "com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform",
                listOf(
                  OwnPropertyMetadata("isLeaf", primitiveTypeBooleanNotNullable, false, false, false, false),
                  OwnPropertyMetadata("parent", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform"), true), false, false, false, false),
                ),
                listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"),
                listOf("ANDROID",
                       "ANDROID_NATIVE",
                       "ANDROID_NATIVE_ARM32",
                       "ANDROID_NATIVE_ARM64",
                       "ANDROID_NATIVE_X64",
                       "ANDROID_NATIVE_X86",
                       "APPLE",
                       "COMMON",
                       "IOS",
                       "IOS_ARM64",
                       "IOS_SIMULATOR_ARM64",
                       "IOS_X64",
                       "JS",
                       "JVM",
                       "LINUX",
                       "LINUX_ARM64",
                       "LINUX_X64",
                       "MACOS",
                       "MACOS_ARM64",
                       "MACOS_X64",
                       "MINGW",
                       "MINGW_X64",
                       "NATIVE",
                       "TVOS",
                       "TVOS_ARM64",
                       "TVOS_SIMULATOR_ARM64",
                       "TVOS_X64",
                       "WASM_JS",
                       "WASM_WASI",
                       "WATCHOS",
                       "WATCHOS_ARM32",
                       "WATCHOS_ARM64",
                       "WATCHOS_DEVICE_ARM64",
                       "WATCHOS_SIMULATOR_ARM64",
                       "WEB")), false),
            )), false, false, false, false),
            OwnPropertyMetadata("resourcesUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false),
            OwnPropertyMetadata("settings", ValueTypeMetadata.ParameterizedType(primitiveTypeSetNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(ExtendableClassMetadata.AbstractClassMetadata(
                "com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings",
                emptyList(),
                listOf(
                  FinalClassMetadata.ClassMetadata(
                    "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings",
                    listOf(
                      OwnPropertyMetadata("apiVersion", primitiveTypeStringNullable, false, false, false, false),
                      OwnPropertyMetadata("enabledCompilerPlugins", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                        ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                          "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin",
                          listOf(
                            OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false),
                            OwnPropertyMetadata("options", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin\$Option",
                                listOf(
                                  OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("value", primitiveTypeStringNotNullable, false, false, false, false),
                                ),
                                emptyList()), false),
                            )), false, false, false, false),
                            OwnPropertyMetadata("type", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
                              "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin\$Type",
                              emptyList(),
                              listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"),
                              listOf("AllOpen",
                                     "Compose",
                                     "Lombok",
                                     "NoArg",
                                     "Parcelize",
                                     "Serialization")), false), false, false, false, false),
                          ),
                          emptyList()), false),
                      )), false, false, false, false),
                      OwnPropertyMetadata("freeCompilerArgs", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(primitiveTypeStringNotNullable)), false, false, false, false),
                      OwnPropertyMetadata("languageVersion", primitiveTypeStringNullable, false, false, false, false),
                      OwnPropertyMetadata("optIns", ValueTypeMetadata.ParameterizedType(primitiveTypeListNullable, listOf(primitiveTypeStringNotNullable)), false, false, false, false),
                      OwnPropertyMetadata("progressiveMode", primitiveTypeBooleanNotNullable, false, false, false, false),
                      OwnPropertyMetadata("suppressWarnings", primitiveTypeBooleanNotNullable, false, false, false, false),
                      OwnPropertyMetadata("version", primitiveTypeStringNotNullable, false, false, false, false),
                    ),
                    listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings")),
                  FinalClassMetadata.ClassMetadata(
                    "com.intellij.amper.project.entities.AmperModel\$Fragment\$AndroidSettings",
                    listOf(
                      OwnPropertyMetadata("applicationId", primitiveTypeStringNotNullable, false, false, false, false),
                      OwnPropertyMetadata("compileSdk", primitiveTypeIntNotNullable, false, false, false, false),
                      OwnPropertyMetadata("maxSdk", primitiveTypeIntNullable, false, false, false, false),
                      OwnPropertyMetadata("minSdk", primitiveTypeIntNotNullable, false, false, false, false),
                      OwnPropertyMetadata("namespace", primitiveTypeStringNotNullable, false, false, false, false),
                      OwnPropertyMetadata("targetSdk", primitiveTypeIntNotNullable, false, false, false, false),
                    ),
                    listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings")),
                  FinalClassMetadata.ClassMetadata(
                    "com.intellij.amper.project.entities.AmperModel\$Fragment\$JvmSettings",
                    listOf(
                      OwnPropertyMetadata("mainClass", primitiveTypeStringNullable, false, false, false, false),
                      OwnPropertyMetadata("targetVersion", primitiveTypeIntNullable, false, false, false, false),
                    ),
                    listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings")),
                  FinalClassMetadata.ClassMetadata(
                    "com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings",
                    listOf(
                      OwnPropertyMetadata("enabled", primitiveTypeBooleanNotNullable, false, false, false, false),
                      OwnPropertyMetadata("experimental", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                        "com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings\$ComposeExperimentalSettings",
                        listOf(
                          OwnPropertyMetadata("hotReload", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings\$ComposeExperimentalSettings\$ComposeExperimentalHotReloadSettings",
                            listOf(OwnPropertyMetadata("version", primitiveTypeStringNotNullable, false, false, false, false)),
                            emptyList()), false), false, false, false, false),
                        ),
                        emptyList()), false), false, false, false, false),
                      OwnPropertyMetadata("version", primitiveTypeStringNullable, false, false, false, false),
                    ),
                    listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings")),
                )), false),
            )), false, false, false, false),
            OwnPropertyMetadata("sourcesUrls", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
            )), false, false, false, false),
          ),
          emptyList()), false), false, false, false, false),
        OwnPropertyMetadata("module", ValueTypeMetadata.EntityReference("com.intellij.platform.workspace.jps.entities.ModuleEntity", false, ConnectionId.ConnectionType.ONE_TO_ONE, false), false, false, false, false),
      ),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      listOf(
        ExtPropertyMetadata("amperFragment",
                            ValueTypeMetadata.EntityReference("com.intellij.amper.project.entities.AmperFragmentEntity", true, ConnectionId.ConnectionType.ONE_TO_ONE, true),
                            false, false, false, "com.intellij.platform.workspace.jps.entities.ModuleEntity")
      ),
      "com.intellij.amper.project.entities.impl.AmperFragmentEntityData",
      false)
    // Registers AmperFragmentEntity. Its entity-data class is named in the impl package, and the
    // final false argument is the same for all four entities registered here.
    addMetadata(typeMetadata)

    // Holds a non-null lastCompletedSyncStage taken from the AmperSyncStage enum, which has six
    // constants and the properties displayName and size. Its extension-property list is empty and
    // it has no reference property, so nothing here links it to a module or library. The constants
    // appear alphabetically, for example CONFIGURE_PLUGINS before READ_MODEL, so their listed
    // order is not a sync order.
    typeMetadata = EntityMetadata(
      "com.intellij.amper.project.entities.AmperIdeStateEntity",
      listOf(
        OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false),
        OwnPropertyMetadata("lastCompletedSyncStage", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
          "com.intellij.amper.project.sync.AmperSyncStage",
          listOf(
            OwnPropertyMetadata("displayName", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("size", primitiveTypeIntNotNullable, false, false, false, false),
          ),
          listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"),
          listOf("CONFIGURE_PLUGINS",
                 "EXTERNAL_DEPENDENCIES",
                 "LOCAL_DEPENDENCIES",
                 "PREVIEW",
                 "PROJECT_STRUCTURE",
                 "READ_MODEL")), false), false, false, false, false),
      ),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      emptyList(),
      "com.intellij.amper.project.entities.impl.AmperIdeStateEntityData",
      false)
    // Registers AmperIdeStateEntity.
    addMetadata(typeMetadata)

    // Attached to a LibraryEntity through a one-to-one, non-null library reference. LibraryEntity
    // receives a nullable extension property, amperLibraryExtension, in return, so a library
    // carries at most one of these entities. It also holds a set of Platform values (the same
    // 35-constant enum as in Fragment), a non-null MavenCoordinates value and a nullable
    // parentKmpCoordinates. The MavenCoordinates structure is written out twice below, once for
    // each property, and the two copies differ only in the nullability flag at their end.
    typeMetadata = EntityMetadata(
      "com.intellij.amper.project.entities.AmperLibraryExtensionEntity",
      listOf(
        OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false),
        OwnPropertyMetadata("library", ValueTypeMetadata.EntityReference("com.intellij.platform.workspace.jps.entities.LibraryEntity", false, ConnectionId.ConnectionType.ONE_TO_ONE, false), false, false, false, false),
        OwnPropertyMetadata("platforms", ValueTypeMetadata.ParameterizedType(primitiveTypeSetNotNullable, listOf(
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform",
            listOf(
              OwnPropertyMetadata("isLeaf", primitiveTypeBooleanNotNullable, false, false, false, false),
              OwnPropertyMetadata("parent", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform"), true), false, false, false, false),
            ),
            listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"),
            listOf("ANDROID",
                   "ANDROID_NATIVE",
                   "ANDROID_NATIVE_ARM32",
                   "ANDROID_NATIVE_ARM64",
                   "ANDROID_NATIVE_X64",
                   "ANDROID_NATIVE_X86",
                   "APPLE",
                   "COMMON",
                   "IOS",
                   "IOS_ARM64",
                   "IOS_SIMULATOR_ARM64",
                   "IOS_X64",
                   "JS",
                   "JVM",
                   "LINUX",
                   "LINUX_ARM64",
                   "LINUX_X64",
                   "MACOS",
                   "MACOS_ARM64",
                   "MACOS_X64",
                   "MINGW",
                   "MINGW_X64",
                   "NATIVE",
                   "TVOS",
                   "TVOS_ARM64",
                   "TVOS_SIMULATOR_ARM64",
                   "TVOS_X64",
                   "WASM_JS",
                   "WASM_WASI",
                   "WATCHOS",
                   "WATCHOS_ARM32",
                   "WATCHOS_ARM64",
                   "WATCHOS_DEVICE_ARM64",
                   "WATCHOS_SIMULATOR_ARM64",
                   "WEB")), false),
        )), false, false, false, false),
        OwnPropertyMetadata("coordinates", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
          "com.intellij.java.library.MavenCoordinates",
          listOf(
            OwnPropertyMetadata("artifactId", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("baseVersion", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("classifier", primitiveTypeStringNullable, false, false, false, false),
            OwnPropertyMetadata("groupId", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("packaging", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("version", primitiveTypeStringNotNullable, false, false, false, false),
          ),
          emptyList()), false), false, false, false, false),
        OwnPropertyMetadata("parentKmpCoordinates", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
          "com.intellij.java.library.MavenCoordinates",
          listOf(
            OwnPropertyMetadata("artifactId", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("baseVersion", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("classifier", primitiveTypeStringNullable, false, false, false, false),
            OwnPropertyMetadata("groupId", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("packaging", primitiveTypeStringNotNullable, false, false, false, false),
            OwnPropertyMetadata("version", primitiveTypeStringNotNullable, false, false, false, false),
          ),
          emptyList()), true), false, false, false, false),
      ),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      listOf(
        ExtPropertyMetadata("amperLibraryExtension",
                            ValueTypeMetadata.EntityReference("com.intellij.amper.project.entities.AmperLibraryExtensionEntity", true, ConnectionId.ConnectionType.ONE_TO_ONE, true),
                            false, false, false, "com.intellij.platform.workspace.jps.entities.LibraryEntity")
      ),
      "com.intellij.amper.project.entities.impl.AmperLibraryExtensionEntityData",
      false)
    // Registers AmperLibraryExtensionEntity. Its two MavenCoordinates copies need no separate
    // registration, since value classes exist only nested inside the properties that use them.
    addMetadata(typeMetadata)

    // Stores the whole project model as one value: AmperModel holds a list of Module, and each
    // Module holds its name, its fragments, its parts, a nullable sourceFileUrl, its template URLs
    // and a ProductType. Fragment is repeated in full under Module.fragments with the same
    // thirteen properties as in AmperFragmentEntity. Part is abstract with the single subclass
    // Repositories, which holds a list of Maven entries, each with only a url. The entity has no
    // reference properties and no extension properties.
    typeMetadata = EntityMetadata(
      "com.intellij.amper.project.entities.AmperModelEntity",
      listOf(
        OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false),
        OwnPropertyMetadata("model", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
          "com.intellij.amper.project.entities.AmperModel",
          listOf(
            OwnPropertyMetadata("modules", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                "com.intellij.amper.project.entities.AmperModel\$Module",
                listOf(
                  OwnPropertyMetadata("fragments", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                    ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                      "com.intellij.amper.project.entities.AmperModel\$Fragment",
                      listOf(
                        OwnPropertyMetadata("externalDependencies", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                          ValueTypeMetadata.SimpleType.CustomType(ExtendableClassMetadata.AbstractClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation",
                            emptyList(),
                            listOf(
                              FinalClassMetadata.ClassMetadata(
                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$MavenDependency",
                                listOf(
                                  OwnPropertyMetadata("compile", primitiveTypeBooleanNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("coordinates", primitiveTypeStringNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("exported", primitiveTypeBooleanNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("runtime", primitiveTypeBooleanNotNullable, false, false, false, false),
                                ),
                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation")),
                              FinalClassMetadata.ClassMetadata(
                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$ModuleDependency",
                                listOf(
                                  OwnPropertyMetadata("compile", primitiveTypeBooleanNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("exported", primitiveTypeBooleanNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("runtime", primitiveTypeBooleanNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("targetName", primitiveTypeStringNotNullable, false, false, false, false),
                                ),
                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation")),
                            )), false),
                        )), false, false, false, false),
                        OwnPropertyMetadata("fragmentDependencies", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Link",
                            listOf(
                              OwnPropertyMetadata("isFriend", primitiveTypeBooleanNotNullable, false, false, false, false),
                              OwnPropertyMetadata("targetModuleName", primitiveTypeStringNotNullable, false, false, false, false),
                              OwnPropertyMetadata("targetName", primitiveTypeStringNotNullable, false, false, false, false),
                            ),
                            emptyList()), false),
                        )), false, false, false, false),
                        OwnPropertyMetadata("generatedClassesRootUrls", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                        )), false, false, false, false),
                        OwnPropertyMetadata("generatedResourceRootUrls", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                        )), false, false, false, false),
                        OwnPropertyMetadata("generatedSourceRootUrls", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                        )), false, false, false, false),
                        OwnPropertyMetadata("isTest", primitiveTypeBooleanNotNullable, false, false, false, false),
                        OwnPropertyMetadata("modifier", primitiveTypeStringNotNullable, false, false, false, false),
                        OwnPropertyMetadata("moduleUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false),
                        OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                        OwnPropertyMetadata("platforms", ValueTypeMetadata.ParameterizedType(primitiveTypeSetNotNullable, listOf(
                          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform",
                            listOf(
                              OwnPropertyMetadata("isLeaf", primitiveTypeBooleanNotNullable, false, false, false, false),
                              OwnPropertyMetadata("parent", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform"), true), false, false, false, false),
                            ),
                            listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"),
                            listOf("ANDROID",
                                   "ANDROID_NATIVE",
                                   "ANDROID_NATIVE_ARM32",
                                   "ANDROID_NATIVE_ARM64",
                                   "ANDROID_NATIVE_X64",
                                   "ANDROID_NATIVE_X86",
                                   "APPLE",
                                   "COMMON",
                                   "IOS",
                                   "IOS_ARM64",
                                   "IOS_SIMULATOR_ARM64",
                                   "IOS_X64",
                                   "JS",
                                   "JVM",
                                   "LINUX",
                                   "LINUX_ARM64",
                                   "LINUX_X64",
                                   "MACOS",
                                   "MACOS_ARM64",
                                   "MACOS_X64",
                                   "MINGW",
                                   "MINGW_X64",
                                   "NATIVE",
                                   "TVOS",
                                   "TVOS_ARM64",
                                   "TVOS_SIMULATOR_ARM64",
                                   "TVOS_X64",
                                   "WASM_JS",
                                   "WASM_WASI",
                                   "WATCHOS",
                                   "WATCHOS_ARM32",
                                   "WATCHOS_ARM64",
                                   "WATCHOS_DEVICE_ARM64",
                                   "WATCHOS_SIMULATOR_ARM64",
                                   "WEB")), false),
                        )), false, false, false, false),
                        OwnPropertyMetadata("resourcesUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false),
                        OwnPropertyMetadata("settings", ValueTypeMetadata.ParameterizedType(primitiveTypeSetNotNullable, listOf(
                          ValueTypeMetadata.SimpleType.CustomType(ExtendableClassMetadata.AbstractClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings",
                            emptyList(),
                            listOf(
                              FinalClassMetadata.ClassMetadata(
                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings",
                                listOf(
                                  OwnPropertyMetadata("apiVersion", primitiveTypeStringNullable, false, false, false, false),
                                  OwnPropertyMetadata("enabledCompilerPlugins", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                                    ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                                      "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin",
                                      listOf(
                                        OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false),
                                        OwnPropertyMetadata("options", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                                          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin\$Option",
                                            listOf(
                                              OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                                              OwnPropertyMetadata("value", primitiveTypeStringNotNullable, false, false, false, false),
                                            ),
                                            emptyList()), false),
                                        )), false, false, false, false),
                                        OwnPropertyMetadata("type", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
                                          "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin\$Type",
                                          emptyList(),
                                          listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"),
                                          listOf("AllOpen",
                                                 "Compose",
                                                 "Lombok",
                                                 "NoArg",
                                                 "Parcelize",
                                                 "Serialization")), false), false, false, false, false),
                                      ),
                                      emptyList()), false),
                                  )), false, false, false, false),
                                  OwnPropertyMetadata("freeCompilerArgs", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(primitiveTypeStringNotNullable)), false, false, false, false),
                                  OwnPropertyMetadata("languageVersion", primitiveTypeStringNullable, false, false, false, false),
                                  OwnPropertyMetadata("optIns", ValueTypeMetadata.ParameterizedType(primitiveTypeListNullable, listOf(primitiveTypeStringNotNullable)), false, false, false, false),
                                  OwnPropertyMetadata("progressiveMode", primitiveTypeBooleanNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("suppressWarnings", primitiveTypeBooleanNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("version", primitiveTypeStringNotNullable, false, false, false, false),
                                ),
                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings")),
                              FinalClassMetadata.ClassMetadata(
                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$AndroidSettings",
                                listOf(
                                  OwnPropertyMetadata("applicationId", primitiveTypeStringNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("compileSdk", primitiveTypeIntNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("maxSdk", primitiveTypeIntNullable, false, false, false, false),
                                  OwnPropertyMetadata("minSdk", primitiveTypeIntNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("namespace", primitiveTypeStringNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("targetSdk", primitiveTypeIntNotNullable, false, false, false, false),
                                ),
                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings")),
                              FinalClassMetadata.ClassMetadata(
                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$JvmSettings",
                                listOf(
                                  OwnPropertyMetadata("mainClass", primitiveTypeStringNullable, false, false, false, false),
                                  OwnPropertyMetadata("targetVersion", primitiveTypeIntNullable, false, false, false, false),
                                ),
                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings")),
                              FinalClassMetadata.ClassMetadata(
                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings",
                                listOf(
                                  OwnPropertyMetadata("enabled", primitiveTypeBooleanNotNullable, false, false, false, false),
                                  OwnPropertyMetadata("experimental", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                                    "com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings\$ComposeExperimentalSettings",
                                    listOf(
                                      OwnPropertyMetadata("hotReload", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                                        "com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings\$ComposeExperimentalSettings\$ComposeExperimentalHotReloadSettings",
                                        listOf(OwnPropertyMetadata("version", primitiveTypeStringNotNullable, false, false, false, false)),
                                        emptyList()), false), false, false, false, false),
                                    ),
                                    emptyList()), false), false, false, false, false),
                                  OwnPropertyMetadata("version", primitiveTypeStringNullable, false, false, false, false),
                                ),
                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings")),
                            )), false),
                        )), false, false, false, false),
                        OwnPropertyMetadata("sourcesUrls", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                        )), false, false, false, false),
                      ),
                      emptyList()), false),
                  )), false, false, false, false),
                  OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                  OwnPropertyMetadata("parts", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                    ValueTypeMetadata.SimpleType.CustomType(ExtendableClassMetadata.AbstractClassMetadata(
                      "com.intellij.amper.project.entities.AmperModel\$Module\$Part",
                      emptyList(),
                      listOf(
                        FinalClassMetadata.ClassMetadata(
                          "com.intellij.amper.project.entities.AmperModel\$Module\$Part\$Repositories",
                          listOf(
                            OwnPropertyMetadata("mavenRepositories", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                              ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata(
                                "com.intellij.amper.project.entities.AmperModel\$Module\$Part\$Repositories\$Maven",
                                listOf(OwnPropertyMetadata("url", primitiveTypeStringNotNullable, false, false, false, false)),
                                emptyList()), false),
                            )), false, false, false, false),
                          ),
                          listOf("com.intellij.amper.project.entities.AmperModel\$Module\$Part")),
                      )), false),
                  )), false, false, false, false),
                  OwnPropertyMetadata("sourceFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true), false, false, false, false),
                  OwnPropertyMetadata("templates", ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable, listOf(
                    ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                  )), false, false, false, false),
                  OwnPropertyMetadata("type", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
                    "com.intellij.amper.project.entities.AmperModel\$Fragment\$ProductType",
                    emptyList(),
                    listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"),
                    listOf("ANDROID_APP",
                           "IOS_APP",
                           "JS_APP",
                           "JVM_AMPER_PLUGIN",
                           "JVM_APP",
                           "JVM_LIB",
                           "LIB",
                           "LINUX_APP",
                           "MACOS_APP",
                           "WASM_JS_APP",
                           "WASM_WASI_APP",
                           "WINDOWS_APP")), false), false, false, false, false),
                ),
                emptyList()), false),
            )), false, false, false, false),
          ),
          emptyList()), false), false, false, false, false),
      ),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      emptyList(),
      "com.intellij.amper.project.entities.impl.AmperModelEntityData",
      false)
    // Registers AmperModelEntity, the last call in this method. A new entity type needs its own
    // assignment and addMetadata call here, plus entries in initializeMetadataHash for it and for
    // any new nested types.
    addMetadata(typeMetadata)
  }

  /**
   * Pairs 36 fully qualified names with integer constants through addMetadataHash. Nothing in this
   * object computes the integers; they are literals. The names cover the four entities, each value
   * class, abstract class and enum nested in them, EntitySource, AmperEntitySource and the six
   * concrete sources. A type described several times above, such as Fragment, Platform or
   * MavenCoordinates, still appears once here.
   */
  override fun initializeMetadataHash() {
    // The four entity names come first, in the same order in which initializeMetadata registers
    // the entities.
    addMetadataHash("com.intellij.amper.project.entities.AmperFragmentEntity", -2128756627)
    // AmperIdeStateEntity, the entity whose single own value is lastCompletedSyncStage.
    addMetadataHash("com.intellij.amper.project.entities.AmperIdeStateEntity", 1885782502)
    // AmperLibraryExtensionEntity, the entity attached one-to-one to a LibraryEntity.
    addMetadataHash("com.intellij.amper.project.entities.AmperLibraryExtensionEntity", -1474672729)
    // AmperModelEntity, the entity whose single own value is the whole AmperModel.
    addMetadataHash("com.intellij.amper.project.entities.AmperModelEntity", -1564109015)
    // Fragment is nested twice above, inside AmperFragmentEntity and inside Module.fragments, but
    // has this one entry. The entries from here through the KotlinCompilerPlugin Type cover the
    // types reachable from Fragment.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment", -970282018)
    // Notation is the abstract class behind externalDependencies. Its two subclasses follow on the
    // next two lines.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation", -1418400022)
    // MavenDependency: coordinates plus the three Booleans compile, exported and runtime.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$MavenDependency", 1645860376)
    // ModuleDependency: targetName plus the same three Booleans as MavenDependency.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$ModuleDependency", -1163805188)
    // Link is the element type of fragmentDependencies: isFriend, targetModuleName and targetName.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Link", -1223984191)
    // Platform is described three times above, in the Fragment of each copy and in
    // AmperLibraryExtensionEntity, always with 35 constants. Its nullable parent property names
    // Platform through KnownClass, because a full nested copy of the enum inside itself could
    // never end.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform", -1555833870)
    // Settings is the abstract element type of Fragment.settings. Its four subclasses follow, here
    // in alphabetical order rather than the order in which they are listed above.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings", 1265557981)
    // AndroidSettings: applicationId, namespace, compileSdk, minSdk, targetSdk and a nullable
    // maxSdk.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$AndroidSettings", 842089332)
    // ComposeSettings: enabled, a nullable version and a non-null experimental value.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings", -801478847)
    // Holds only hotReload, which is non-null.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings\$ComposeExperimentalSettings", 1817273006)
    // The deepest class under ComposeSettings, holding only a non-null version.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$ComposeSettings\$ComposeExperimentalSettings\$ComposeExperimentalHotReloadSettings", 1836169689)
    // JvmSettings: a nullable mainClass and a nullable targetVersion.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$JvmSettings", -92423471)
    // KotlinSettings: eight properties, among them enabledCompilerPlugins, freeCompilerArgs and a
    // nullable optIns list.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings", 962379774)
    // KotlinCompilerPlugin: id, options and type.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin", 1270242792)
    // Option is a name and value pair, both non-null Strings.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin\$Option", -687868855)
    // An enum of six plugin kinds, with no properties of its own.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings\$KotlinCompilerPlugin\$Type", -69899741)
    // AmperSyncStage lives in the sync package rather than the entities package, yet it needs an
    // entry because AmperIdeStateEntity stores one of its values.
    addMetadataHash("com.intellij.amper.project.sync.AmperSyncStage", 1794562919)
    // MavenCoordinates comes from the com.intellij.java.library package. It is used for both
    // coordinates and parentKmpCoordinates but has this single entry.
    addMetadataHash("com.intellij.java.library.MavenCoordinates", -786961692)
    // AmperModel and the entries after it come only from AmperModelEntity.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel", -1393085247)
    // Module, the element type of AmperModel.modules.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Module", -860189081)
    // Part is abstract, and Repositories on the next line is its only subclass described above.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Module\$Part", 1072336415)
    // Repositories holds only mavenRepositories.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Module\$Part\$Repositories", 159459278)
    // Maven holds only a non-null url String.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Module\$Part\$Repositories\$Maven", 1893372555)
    // ProductType has twelve constants and is used as Module.type. Although it is named under
    // Fragment, only Module refers to it.
    addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$ProductType", 715749656)
    // EntitySource appears above only as a KnownClass and as a supertype, yet it has an entry
    // here, unlike VirtualFileUrl.
    addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", 320270603)
    // AmperEntitySource is never described on its own above; it appears only in the supertype
    // lists of the six sources.
    addMetadataHash("com.intellij.amper.project.entities.AmperEntitySource", 886629905)
    // The six concrete sources follow in alphabetical order, not in the order in which
    // initializeMetadata registers them.
    addMetadataHash("com.intellij.amper.project.entities.AmperIdeStateEntitySource", -852300484)
    // AmperModelEntitySource, which has a non-null virtualFileUrl.
    addMetadataHash("com.intellij.amper.project.entities.AmperModelEntitySource", 1579328455)
    // AmperModuleEntitySource, which has a non-null virtualFileUrl.
    addMetadataHash("com.intellij.amper.project.entities.AmperModuleEntitySource", 1534635012)
    // AmperPreviewEntitySource, described above as an object with a nullable virtualFileUrl.
    addMetadataHash("com.intellij.amper.project.entities.AmperPreviewEntitySource", -1303229758)
    // AmperProjectLibraryEntitySource, the other source described as an object.
    addMetadataHash("com.intellij.amper.project.entities.AmperProjectLibraryEntitySource", 735754450)
    // AmperRootModuleEntitySource, the last entry. Its structure is identical to
    // AmperModuleEntitySource, but it is registered under its own name.
    addMetadataHash("com.intellij.amper.project.entities.AmperRootModuleEntitySource", -243769918)
  }
}
