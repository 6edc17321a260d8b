// Stand-in for the IDE host's package-search plug-in: the service holding its API client.
package org.jetbrains.idea.packagesearch.api

import org.jetbrains.packagesearch.api.v3.http.PackageSearchApiClient

class PackageSearchApiClientService {
    val client = PackageSearchApiClient()
}
