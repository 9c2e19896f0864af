// Stand-in for the Hub client's search filter.
package jetbrains.jetpass.client

class Filter {
    var query: String? = null
        private set

    fun query(query: String) = apply { this.query = query }
}
