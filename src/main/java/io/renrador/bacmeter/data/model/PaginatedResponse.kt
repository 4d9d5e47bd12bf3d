/*
 * Wraps one page of items of type T with optional navigation links and page metadata, any of whose
 * numbers may be null; Gson's SerializedName maps the snake_case keys onto Meta's camelCase
 * fields.
 */
package io.renrador.bacmeter.data.model

import com.google.gson.annotations.SerializedName

data class PaginatedResponse<T>(
    val data: List<T>,
    val links: List<Link>?,
    val meta: Meta?
) {
    data class Link(
        val url: String?,
        val label: String,
        val active: Boolean
    )

    data class Meta(
        @SerializedName("current_page")
        val currentPage: Int?,
        val from: Int?,
        @SerializedName("last_page")
        val lastPage: Int?,
        val path: String?,
        @SerializedName("per_page")
        val perPage: Int?,
        val to: Int?,
        val total: Int?
    )
}
