/*
 * Builds a structural description of the Amper workspace types and hands it to
 * MetadataStorageBase, then records one literal Int for each type name involved.
 * initializeMetadata creates seven top-level descriptions, five entity sources followed by
 * AmperFragmentEntity and AmperModelEntity, and passes each to addMetadata as soon as it is built.
 * Value classes nested in an entity's properties, such as the fragment and module models, are
 * written out inline inside the description that uses them instead of being added separately.
 * initializeMetadataHash pairs 25 fully qualified names with fixed numbers through
 * addMetadataHash. Both are overrides, so MetadataStorageBase decides when and how often they run.
 */
package com.intellij.amper.project.entities.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtendableClassMetadata.AbstractClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata.ClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata.KnownClass
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata.ObjectMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.StorageTypeMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata.ParameterizedType
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata.SimpleType

/**
 * Being a Kotlin object, it has exactly one instance and declares no fields of its own. Whatever
 * addMetadata and addMetadataHash record therefore belongs to MetadataStorageBase. The two
 * overrides do not depend on each other's results: neither one reads anything the other writes.
 */
object MetadataStorageImpl : MetadataStorageBase() {
  /**
   * Builds descriptions from the outside in. Each top-level type gets a ClassMetadata,
   * ObjectMetadata or EntityMetadata holding OwnPropertyMetadata entries. Each property type is a
   * SimpleType, a ParameterizedType for List and Set, or an EntityReference. Names are JVM binary
   * names: in a Kotlin string, \$ yields a literal dollar sign, so "AmperModel\$Fragment\$Link"
   * reaches the library as AmperModel$Fragment$Link. Every OwnPropertyMetadata in this method
   * passes false for isKey, isOpen, withDefault and isComputable, so none of these properties is
   * described as a key, open, defaulted or computed.
   */
  override fun initializeMetadata() {
      // The variable is declared nullable, but it holds a freshly built non-null description each
      // of the seven times it is read. Because one variable is reused, each addMetadata call must
      // stay directly after its own assignment. Moving a call below the next assignment would
      // register the wrong description once and skip the other one.
      var typeMetadata: StorageTypeMetadata?
      typeMetadata = ClassMetadata(
        "com.intellij.amper.project.entities.AmperModuleEntitySource",
        listOf(
          OwnPropertyMetadata(
            "virtualFileUrl",
            SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
        ),
        listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"),
      )
      // Registers AmperModuleEntitySource. It is described as a final class with a single own
      // property, virtualFileUrl, a non-null VirtualFileUrl given by name through KnownClass. Its
      // supertypes are listed in the order AmperEntitySource, then EntitySource, and every source
      // in this method repeats that order.
      addMetadata(typeMetadata)
      // AmperRootModuleEntitySource is built with the same shape as the module source: a class
      // with one non-null virtualFileUrl and the same two supertypes. In this metadata, the fully
      // qualified class name is the only thing that tells the two apart.
      typeMetadata = ClassMetadata(
        "com.intellij.amper.project.entities.AmperRootModuleEntitySource",
        listOf(
          OwnPropertyMetadata(
            "virtualFileUrl",
            SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
        ),
        listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"),
      )
      // Registered second. Although its property list matches the module source's exactly, it
      // needs its own addMetadata call, because every description carries exactly one class name.
      addMetadata(typeMetadata)
      // Unlike the two sources above, AmperProjectLibraryEntitySource is described with
      // ObjectMetadata, which marks it as a Kotlin object with a single instance rather than a
      // class. Its virtualFileUrl is also marked nullable, so a value of this source is described
      // as possibly having no file URL at all.
      typeMetadata = ObjectMetadata(
        "com.intellij.amper.project.entities.AmperProjectLibraryEntitySource",
        listOf(
          OwnPropertyMetadata(
            "virtualFileUrl",
            SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = true),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
        ),
        listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"),
      )
      // Registers the project-library source, the first of the two object-shaped sources added by
      // this method.
      addMetadata(typeMetadata)
      // AmperModelEntitySource goes back to the class form. It has the non-null virtualFileUrl
      // shared by the module and root-module sources, and the same two supertypes in the same
      // order.
      typeMetadata = ClassMetadata(
        "com.intellij.amper.project.entities.AmperModelEntitySource",
        listOf(
          OwnPropertyMetadata(
            "virtualFileUrl",
            SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
        ),
        listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"),
      )
      // Registers the model source. This makes three class-shaped sources, each with a required
      // URL.
      addMetadata(typeMetadata)
      // AmperPreviewEntitySource mirrors the project-library source: it is an ObjectMetadata with
      // a nullable virtualFileUrl and the shared pair of supertypes. It is the second and last
      // object among the five sources.
      typeMetadata = ObjectMetadata(
        "com.intellij.amper.project.entities.AmperPreviewEntitySource",
        listOf(
          OwnPropertyMetadata(
            "virtualFileUrl",
            SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = true),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
        ),
        listOf("com.intellij.amper.project.entities.AmperEntitySource", "com.intellij.platform.workspace.storage.EntitySource"),
      )
      // Registers the preview source. After this call all five sources have been passed to
      // addMetadata; the two entity descriptions follow.
      addMetadata(typeMetadata)
      // Describes AmperFragmentEntity, a WorkspaceEntity with three own properties, entitySource,
      // fragment and module, backed by the data class named AmperFragmentEntityData. fragment is a
      // non-null AmperModel\$Fragment written out in full: name, fragmentDependencies as a list of
      // Link, externalDependencies as a list of the abstract Notation, settings as a Set of the
      // abstract Settings, platforms as a Set of the Platform enum, isTest, two non-null URLs,
      // three URL lists and a nullable moduleUrl. Each abstract type lists its concrete subclasses
      // inline, so a new subclass shows up in this metadata only once it is added to that list.
      typeMetadata = EntityMetadata(
        "com.intellij.amper.project.entities.AmperFragmentEntity",
        listOf(
          OwnPropertyMetadata(
            "entitySource",
            SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.EntitySource"),isNullable = false),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
          OwnPropertyMetadata(
            "fragment",
            SimpleType.CustomType(ClassMetadata(
              "com.intellij.amper.project.entities.AmperModel\$Fragment",
              listOf(
                OwnPropertyMetadata(
                  "name",
                  SimpleType.PrimitiveType("String", isNullable = false),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "fragmentDependencies",
                  ParameterizedType(
                    SimpleType.PrimitiveType("List", isNullable = false),
                    listOf(
                      SimpleType.CustomType(ClassMetadata(
                        "com.intellij.amper.project.entities.AmperModel\$Fragment\$Link",
                        listOf(
                          OwnPropertyMetadata(
                            "isFriend",
                            SimpleType.PrimitiveType("Boolean", isNullable = false),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                          OwnPropertyMetadata(
                            "targetName",
                            SimpleType.PrimitiveType("String", isNullable = false),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                          OwnPropertyMetadata(
                            "targetModuleName",
                            SimpleType.PrimitiveType("String", isNullable = false),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                        ),
                        emptyList(),
                      ),isNullable = false),
                    ),
                  ),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "externalDependencies",
                  ParameterizedType(
                    SimpleType.PrimitiveType("List", isNullable = false),
                    listOf(
                      SimpleType.CustomType(AbstractClassMetadata(
                        "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation",
                        emptyList(),
                        listOf(
                          ClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$MavenDependency",
                            listOf(
                              OwnPropertyMetadata(
                                "coordinates",
                                SimpleType.PrimitiveType("String", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "compile",
                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "runtime",
                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "exported",
                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                            ),
                            listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation"),
                          ),
                          ClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$ModuleDependency",
                            listOf(
                              OwnPropertyMetadata(
                                "targetName",
                                SimpleType.PrimitiveType("String", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "compile",
                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "runtime",
                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "exported",
                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                            ),
                            listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation"),
                          ),
                        ),
                      ),isNullable = false),
                    ),
                  ),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "settings",
                  ParameterizedType(
                    SimpleType.PrimitiveType("Set", isNullable = false),
                    listOf(
                      SimpleType.CustomType(AbstractClassMetadata(
                        "com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings",
                        emptyList(),
                        listOf(
                          ClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings",
                            listOf(
                              OwnPropertyMetadata(
                                "languageVersion",
                                SimpleType.PrimitiveType("String", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "apiVersion",
                                SimpleType.PrimitiveType("String", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "suppressWarnings",
                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "progressiveMode",
                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "optIns",
                                ParameterizedType(
                                  SimpleType.PrimitiveType("List", isNullable = true),
                                  listOf(
                                    SimpleType.PrimitiveType("String", isNullable = false),
                                  ),
                                ),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                            ),
                            listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings"),
                          ),
                          ClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$AndroidSettings",
                            listOf(
                              OwnPropertyMetadata(
                                "namespace",
                                SimpleType.PrimitiveType("String", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "compileSdk",
                                SimpleType.PrimitiveType("Int", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "minSdk",
                                SimpleType.PrimitiveType("Int", isNullable = false),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                            ),
                            listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings"),
                          ),
                          ClassMetadata(
                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$JvmSettings",
                            listOf(
                              OwnPropertyMetadata(
                                "targetVersion",
                                SimpleType.PrimitiveType("String", isNullable = true),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                              OwnPropertyMetadata(
                                "mainClass",
                                SimpleType.PrimitiveType("String", isNullable = true),
                                isKey = false,
                                isOpen = false,
                                withDefault = false,
                                isComputable = false,
                              ),
                            ),
                            listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings"),
                          ),
                        ),
                      ),isNullable = false),
                    ),
                  ),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "platforms",
                  ParameterizedType(
                    SimpleType.PrimitiveType("Set", isNullable = false),
                    listOf(
                      SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
                        "com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform",
                        listOf(
                          OwnPropertyMetadata(
                            "parent",
                            SimpleType.CustomType(KnownClass("com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform"),isNullable = true),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                          OwnPropertyMetadata(
                            "isLeaf",
                            SimpleType.PrimitiveType("Boolean", isNullable = false),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                        ),
                        listOf("kotlin.Enum", "kotlin.Comparable", "java.io.Serializable"),
                        listOf("COMMON", "JS", "JVM", "WASM", "ANDROID", "NATIVE", "LINUX", "LINUX_X64", "LINUX_ARM64", "APPLE", "TVOS", "TVOS_ARM64", "TVOS_X64", "TVOS_SIMULATOR_ARM64", "MACOS", "MACOS_X64", "MACOS_ARM64", "IOS", "IOS_ARM64", "IOS_SIMULATOR_ARM64", "IOS_X64", "WATCHOS", "WATCHOS_ARM64", "WATCHOS_ARM32", "WATCHOS_DEVICE_ARM64", "WATCHOS_SIMULATOR_ARM64", "MINGW", "MINGW_X64", "ANDROID_NATIVE", "ANDROID_NATIVE_ARM32", "ANDROID_NATIVE_ARM64", "ANDROID_NATIVE_X64", "ANDROID_NATIVE_X86"),
                      ),isNullable = false),
                    ),
                  ),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "isTest",
                  SimpleType.PrimitiveType("Boolean", isNullable = false),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "sourcesUrl",
                  SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "resourcesUrl",
                  SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "generatedSourceRootUrls",
                  ParameterizedType(
                    SimpleType.PrimitiveType("List", isNullable = false),
                    listOf(
                      SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                    ),
                  ),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "generatedResourceRootUrls",
                  ParameterizedType(
                    SimpleType.PrimitiveType("List", isNullable = false),
                    listOf(
                      SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                    ),
                  ),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "generatedClassesRootUrls",
                  ParameterizedType(
                    SimpleType.PrimitiveType("List", isNullable = false),
                    listOf(
                      SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                    ),
                  ),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
                OwnPropertyMetadata(
                  "moduleUrl",
                  SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = true),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
              ),
              emptyList(),
            ),isNullable = false),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
          OwnPropertyMetadata(
            "module",
            ValueTypeMetadata.EntityReference(
              "com.intellij.platform.workspace.jps.entities.ModuleEntity",
              false,
              ConnectionId.ConnectionType.ONE_TO_ONE,
              false,
            ),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
        ),
        listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
        listOf(
          ExtPropertyMetadata(
            "amperFragment",
            ValueTypeMetadata.EntityReference(
              "com.intellij.amper.project.entities.AmperFragmentEntity",
              true,
              ConnectionId.ConnectionType.ONE_TO_ONE,
              true,
            ),
            false,
            false,
            false,
            "com.intellij.platform.workspace.jps.entities.ModuleEntity",
          ),
        ),
        "com.intellij.amper.project.entities.impl.AmperFragmentEntityData",
        false,
      )
      // Registers the fragment entity. Inside it, Notation's MavenDependency and ModuleDependency
      // share the compile, runtime and exported flags and differ only in coordinates versus
      // targetName. Settings has three subclasses: KotlinSettings, AndroidSettings and
      // JvmSettings. Platform lists 33 constants, each with a nullable parent and an isLeaf flag;
      // parent refers to Platform by name through KnownClass, since writing the enum out again
      // inside itself would never end. The module reference to ModuleEntity passes false, false
      // around ONE_TO_ONE, while the amperFragment extension property, declared with ModuleEntity
      // as its receiver, points back with true, true.
      addMetadata(typeMetadata)
      // Describes AmperModelEntity, a WorkspaceEntity with entitySource and model, backed by
      // AmperModelEntityData and declaring no extension properties. model is AmperModel, whose
      // only property is modules, a list of Module. Each Module has a name, a type taken from the
      // eight-constant ProductType enum, a nullable sourceFileUrl, fragments, parts and templates.
      // fragments repeats the complete Fragment description already used by AmperFragmentEntity.
      // Any change to Fragment's fields therefore has to be made in both copies, or the two
      // entities will describe the same class differently.
      typeMetadata = EntityMetadata(
        "com.intellij.amper.project.entities.AmperModelEntity",
        listOf(
          OwnPropertyMetadata(
            "entitySource",
            SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.EntitySource"),isNullable = false),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
          OwnPropertyMetadata(
            "model",
            SimpleType.CustomType(ClassMetadata(
              "com.intellij.amper.project.entities.AmperModel",
              listOf(
                OwnPropertyMetadata(
                  "modules",
                  ParameterizedType(
                    SimpleType.PrimitiveType("List", isNullable = false),
                    listOf(
                      SimpleType.CustomType(ClassMetadata(
                        "com.intellij.amper.project.entities.AmperModel\$Module",
                        listOf(
                          OwnPropertyMetadata(
                            "name",
                            SimpleType.PrimitiveType("String", isNullable = false),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                          OwnPropertyMetadata(
                            "type",
                            SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
                              "com.intellij.amper.project.entities.AmperModel\$Fragment\$ProductType",
                              emptyList(),
                              listOf("kotlin.Enum", "kotlin.Comparable", "java.io.Serializable"),
                              listOf("LIB", "LEGACY_APP", "JVM_APP", "ANDROID_APP", "IOS_APP", "MACOS_APP", "LINUX_APP", "WINDOWS_APP"),
                            ),isNullable = false),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                          OwnPropertyMetadata(
                            "sourceFileUrl",
                            SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = true),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                          OwnPropertyMetadata(
                            "fragments",
                            ParameterizedType(
                              SimpleType.PrimitiveType("List", isNullable = false),
                              listOf(
                                SimpleType.CustomType(ClassMetadata(
                                  "com.intellij.amper.project.entities.AmperModel\$Fragment",
                                  listOf(
                                    OwnPropertyMetadata(
                                      "name",
                                      SimpleType.PrimitiveType("String", isNullable = false),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "fragmentDependencies",
                                      ParameterizedType(
                                        SimpleType.PrimitiveType("List", isNullable = false),
                                        listOf(
                                          SimpleType.CustomType(ClassMetadata(
                                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Link",
                                            listOf(
                                              OwnPropertyMetadata(
                                                "isFriend",
                                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                isKey = false,
                                                isOpen = false,
                                                withDefault = false,
                                                isComputable = false,
                                              ),
                                              OwnPropertyMetadata(
                                                "targetName",
                                                SimpleType.PrimitiveType("String", isNullable = false),
                                                isKey = false,
                                                isOpen = false,
                                                withDefault = false,
                                                isComputable = false,
                                              ),
                                              OwnPropertyMetadata(
                                                "targetModuleName",
                                                SimpleType.PrimitiveType("String", isNullable = false),
                                                isKey = false,
                                                isOpen = false,
                                                withDefault = false,
                                                isComputable = false,
                                              ),
                                            ),
                                            emptyList(),
                                          ),isNullable = false),
                                        ),
                                      ),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "externalDependencies",
                                      ParameterizedType(
                                        SimpleType.PrimitiveType("List", isNullable = false),
                                        listOf(
                                          SimpleType.CustomType(AbstractClassMetadata(
                                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation",
                                            emptyList(),
                                            listOf(
                                              ClassMetadata(
                                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$MavenDependency",
                                                listOf(
                                                  OwnPropertyMetadata(
                                                    "coordinates",
                                                    SimpleType.PrimitiveType("String", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "compile",
                                                    SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "runtime",
                                                    SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "exported",
                                                    SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                ),
                                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation"),
                                              ),
                                              ClassMetadata(
                                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$ModuleDependency",
                                                listOf(
                                                  OwnPropertyMetadata(
                                                    "targetName",
                                                    SimpleType.PrimitiveType("String", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "compile",
                                                    SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "runtime",
                                                    SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "exported",
                                                    SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                ),
                                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation"),
                                              ),
                                            ),
                                          ),isNullable = false),
                                        ),
                                      ),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "settings",
                                      ParameterizedType(
                                        SimpleType.PrimitiveType("Set", isNullable = false),
                                        listOf(
                                          SimpleType.CustomType(AbstractClassMetadata(
                                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings",
                                            emptyList(),
                                            listOf(
                                              ClassMetadata(
                                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings",
                                                listOf(
                                                  OwnPropertyMetadata(
                                                    "languageVersion",
                                                    SimpleType.PrimitiveType("String", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "apiVersion",
                                                    SimpleType.PrimitiveType("String", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "suppressWarnings",
                                                    SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "progressiveMode",
                                                    SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "optIns",
                                                    ParameterizedType(
                                                      SimpleType.PrimitiveType("List", isNullable = true),
                                                      listOf(
                                                        SimpleType.PrimitiveType("String", isNullable = false),
                                                      ),
                                                    ),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                ),
                                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings"),
                                              ),
                                              ClassMetadata(
                                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$AndroidSettings",
                                                listOf(
                                                  OwnPropertyMetadata(
                                                    "namespace",
                                                    SimpleType.PrimitiveType("String", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "compileSdk",
                                                    SimpleType.PrimitiveType("Int", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "minSdk",
                                                    SimpleType.PrimitiveType("Int", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                ),
                                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings"),
                                              ),
                                              ClassMetadata(
                                                "com.intellij.amper.project.entities.AmperModel\$Fragment\$JvmSettings",
                                                listOf(
                                                  OwnPropertyMetadata(
                                                    "targetVersion",
                                                    SimpleType.PrimitiveType("String", isNullable = true),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                  OwnPropertyMetadata(
                                                    "mainClass",
                                                    SimpleType.PrimitiveType("String", isNullable = true),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                ),
                                                listOf("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings"),
                                              ),
                                            ),
                                          ),isNullable = false),
                                        ),
                                      ),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "platforms",
                                      ParameterizedType(
                                        SimpleType.PrimitiveType("Set", isNullable = false),
                                        listOf(
                                          SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata(
                                            "com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform",
                                            listOf(
                                              OwnPropertyMetadata(
                                                "parent",
                                                SimpleType.CustomType(KnownClass("com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform"),isNullable = true),
                                                isKey = false,
                                                isOpen = false,
                                                withDefault = false,
                                                isComputable = false,
                                              ),
                                              OwnPropertyMetadata(
                                                "isLeaf",
                                                SimpleType.PrimitiveType("Boolean", isNullable = false),
                                                isKey = false,
                                                isOpen = false,
                                                withDefault = false,
                                                isComputable = false,
                                              ),
                                            ),
                                            listOf("kotlin.Enum", "kotlin.Comparable", "java.io.Serializable"),
                                            listOf("COMMON", "JS", "JVM", "WASM", "ANDROID", "NATIVE", "LINUX", "LINUX_X64", "LINUX_ARM64", "APPLE", "TVOS", "TVOS_ARM64", "TVOS_X64", "TVOS_SIMULATOR_ARM64", "MACOS", "MACOS_X64", "MACOS_ARM64", "IOS", "IOS_ARM64", "IOS_SIMULATOR_ARM64", "IOS_X64", "WATCHOS", "WATCHOS_ARM64", "WATCHOS_ARM32", "WATCHOS_DEVICE_ARM64", "WATCHOS_SIMULATOR_ARM64", "MINGW", "MINGW_X64", "ANDROID_NATIVE", "ANDROID_NATIVE_ARM32", "ANDROID_NATIVE_ARM64", "ANDROID_NATIVE_X64", "ANDROID_NATIVE_X86"),
                                          ),isNullable = false),
                                        ),
                                      ),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "isTest",
                                      SimpleType.PrimitiveType("Boolean", isNullable = false),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "sourcesUrl",
                                      SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "resourcesUrl",
                                      SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "generatedSourceRootUrls",
                                      ParameterizedType(
                                        SimpleType.PrimitiveType("List", isNullable = false),
                                        listOf(
                                          SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                                        ),
                                      ),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "generatedResourceRootUrls",
                                      ParameterizedType(
                                        SimpleType.PrimitiveType("List", isNullable = false),
                                        listOf(
                                          SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                                        ),
                                      ),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "generatedClassesRootUrls",
                                      ParameterizedType(
                                        SimpleType.PrimitiveType("List", isNullable = false),
                                        listOf(
                                          SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                                        ),
                                      ),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                    OwnPropertyMetadata(
                                      "moduleUrl",
                                      SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = true),
                                      isKey = false,
                                      isOpen = false,
                                      withDefault = false,
                                      isComputable = false,
                                    ),
                                  ),
                                  emptyList(),
                                ),isNullable = false),
                              ),
                            ),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                          OwnPropertyMetadata(
                            "parts",
                            ParameterizedType(
                              SimpleType.PrimitiveType("List", isNullable = false),
                              listOf(
                                SimpleType.CustomType(AbstractClassMetadata(
                                  "com.intellij.amper.project.entities.AmperModel\$Module\$Part",
                                  emptyList(),
                                  listOf(
                                    ClassMetadata(
                                      "com.intellij.amper.project.entities.AmperModel\$Module\$Part\$Repositories",
                                      listOf(
                                        OwnPropertyMetadata(
                                          "mavenRepositories",
                                          ParameterizedType(
                                            SimpleType.PrimitiveType("List", isNullable = false),
                                            listOf(
                                              SimpleType.CustomType(ClassMetadata(
                                                "com.intellij.amper.project.entities.AmperModel\$Module\$Part\$Repositories\$Maven",
                                                listOf(
                                                  OwnPropertyMetadata(
                                                    "url",
                                                    SimpleType.PrimitiveType("String", isNullable = false),
                                                    isKey = false,
                                                    isOpen = false,
                                                    withDefault = false,
                                                    isComputable = false,
                                                  ),
                                                ),
                                                emptyList(),
                                              ),isNullable = false),
                                            ),
                                          ),
                                          isKey = false,
                                          isOpen = false,
                                          withDefault = false,
                                          isComputable = false,
                                        ),
                                      ),
                                      listOf("com.intellij.amper.project.entities.AmperModel\$Module\$Part"),
                                    ),
                                  ),
                                ),isNullable = false),
                              ),
                            ),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                          OwnPropertyMetadata(
                            "templates",
                            ParameterizedType(
                              SimpleType.PrimitiveType("List", isNullable = false),
                              listOf(
                                SimpleType.CustomType(KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),isNullable = false),
                              ),
                            ),
                            isKey = false,
                            isOpen = false,
                            withDefault = false,
                            isComputable = false,
                          ),
                        ),
                        emptyList(),
                      ),isNullable = false),
                    ),
                  ),
                  isKey = false,
                  isOpen = false,
                  withDefault = false,
                  isComputable = false,
                ),
              ),
              emptyList(),
            ),isNullable = false),
            isKey = false,
            isOpen = false,
            withDefault = false,
            isComputable = false,
          ),
        ),
        listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
        emptyList(),
        "com.intellij.amper.project.entities.impl.AmperModelEntityData",
        false,
      )
      // Registers the model entity last. Its parts property is a list of the abstract
      // Module\$Part, whose only listed subclass is Repositories. Repositories holds
      // mavenRepositories, a list of Maven entries that each have one non-null url string. Unlike
      // the fragment entity, this one references no other entity in either direction, so its
      // description has no EntityReference at all.
      addMetadata(typeMetadata)
  }

  /**
   * Pairs 25 fully qualified names with literal Int values through addMetadataHash. The names
   * cover the two entities, every class described inline under their properties, the five sources,
   * and the two supertypes EntitySource and AmperEntitySource, which get no description of their
   * own above. Types mentioned only by name, such as VirtualFileUrl, WorkspaceEntity and
   * ModuleEntity, have no entry here. Nothing in this file computes these numbers from the
   * descriptions, so editing a description leaves its number unchanged unless the matching line
   * here is edited too.
   */
  override fun initializeMetadataHash() {
      // Entry for AmperFragmentEntity, whose description above has three own properties and one
      // extension property on ModuleEntity. A change to any of those, including anywhere in the
      // Fragment tree nested under it, does not touch this literal.
      addMetadataHash("com.intellij.amper.project.entities.AmperFragmentEntity", 1732804901)
      // Entry for AmperModelEntity, the entity with entitySource and model and no extension
      // properties. The whole AmperModel tree sits beneath it, from modules down to each Maven
      // repository url.
      addMetadataHash("com.intellij.amper.project.entities.AmperModelEntity", 764621610)
      // This single entry covers AmperModel\$Fragment, even though its description is written out
      // twice: once under AmperFragmentEntity.fragment and once under Module.fragments. Both
      // copies list the same twelve properties in the same order, from name to moduleUrl.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment", 1750001660)
      // Entry for Fragment\$Link, a final class with no supertypes that serves as the element type
      // of fragmentDependencies. It has three non-null properties: the Boolean isFriend and the
      // strings targetName and targetModuleName.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Link", -1836286823)
      // Entry for the abstract Notation, the element type of externalDependencies. It has no
      // supertypes or own properties of its own, and its description lists MavenDependency and
      // ModuleDependency as its two subclasses.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation", -699857282)
      // MavenDependency has a non-null coordinates string followed by the Boolean flags compile,
      // runtime and exported. It names Notation as its only supertype.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$MavenDependency", 596626286)
      // ModuleDependency has the same three flags as MavenDependency but a targetName string in
      // place of coordinates. Notation is again its only supertype.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Notation\$ModuleDependency", 1080394642)
      // Entry for the abstract Settings, the element type of the settings Set. It declares no own
      // properties and lists three subclasses: Kotlin, Android and JVM settings.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Settings", 2020835500)
      // AndroidSettings holds a non-null namespace string and two non-null Int fields, compileSdk
      // and minSdk. These are the only Int-typed properties anywhere in the descriptions above.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$AndroidSettings", 411175132)
      // JvmSettings has two nullable strings, targetVersion and mainClass, so a value of this
      // class is described as able to leave either one unset.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$JvmSettings", 1695011895)
      // KotlinSettings has non-null languageVersion and apiVersion strings, the flags
      // suppressWarnings and progressiveMode, and optIns. The optIns List itself is nullable while
      // its String elements are not, so a null list and an empty list remain two distinct states.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$KotlinSettings", -1652340190)
      // Platform is described as an enum with 33 constants, from COMMON to ANDROID_NATIVE_X86,
      // implementing kotlin.Enum, Comparable and Serializable. Each constant carries a nullable
      // parent of the same enum type and a non-null isLeaf flag.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$Platform", -1795131979)
      // AmperModel is the type of AmperModelEntity.model. Its single property is modules, a
      // non-null list whose elements are non-null Module values.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel", 622205920)
      // Module lists, in order, name, type, a nullable sourceFileUrl, fragments, parts and
      // templates. The last of these is a list of non-null VirtualFileUrl values.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Module", 1656933766)
      // ProductType is named as a class nested in Fragment, yet in the descriptions above it
      // appears only as the type of Module.type. Its enum lists eight constants, from LIB to
      // WINDOWS_APP, and declares no properties.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Fragment\$ProductType", -1443327475)
      // Part is abstract with no supertypes of its own. Repositories is the only subclass its
      // description lists.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Module\$Part", 1072336415)
      // Repositories has a single property, mavenRepositories, a non-null list of Maven values,
      // and names Part as its supertype.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Module\$Part\$Repositories", 159459278)
      // Maven is a final class with no supertypes and one property, a non-null url string.
      addMetadataHash("com.intellij.amper.project.entities.AmperModel\$Module\$Part\$Repositories\$Maven", 1893372555)
      // EntitySource has no addMetadata call of its own above. It appears as the last supertype
      // name of every source and as the type of both entities' entitySource property.
      addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", 1788063601)
      // AmperEntitySource likewise appears only as the first supertype of all five sources and
      // gets no description of its own in initializeMetadata.
      addMetadataHash("com.intellij.amper.project.entities.AmperEntitySource", 378479735)
      // From here on, the five sources follow in alphabetical order of simple name rather than the
      // order initializeMetadata registers them, so positions in the two methods do not line up.
      // AmperModelEntitySource is one of the class-shaped sources with a non-null virtualFileUrl.
      addMetadataHash("com.intellij.amper.project.entities.AmperModelEntitySource", 1579328455)
      // AmperModuleEntitySource, a class-shaped source with a non-null virtualFileUrl, is the
      // first one passed to addMetadata above.
      addMetadataHash("com.intellij.amper.project.entities.AmperModuleEntitySource", 1534635012)
      // AmperPreviewEntitySource, one of the two object-shaped sources, whose virtualFileUrl is
      // nullable.
      addMetadataHash("com.intellij.amper.project.entities.AmperPreviewEntitySource", -1303229758)
      // AmperProjectLibraryEntitySource, the other object-shaped source, also with a nullable
      // virtualFileUrl.
      addMetadataHash("com.intellij.amper.project.entities.AmperProjectLibraryEntitySource", 735754450)
      // AmperRootModuleEntitySource, a class-shaped source with a non-null virtualFileUrl, is the
      // last of the 25 entries.
      addMetadataHash("com.intellij.amper.project.entities.AmperRootModuleEntitySource", -243769918)
  }
}
