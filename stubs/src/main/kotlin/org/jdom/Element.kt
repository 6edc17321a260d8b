// Stand-in for JDOM's XML element, named here only as the type of stored run configurations.
package org.jdom

class Element(val name: String)
