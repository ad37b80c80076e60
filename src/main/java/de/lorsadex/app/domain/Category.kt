/*
 * A category node whose optional parentId points to another category's id.
 */
package de.lorsadex.app.domain

data class Category(val id: String, val name: String, val parentId: String? = null)
