// Stands in for the app's backend hosts: the endpoints of articles, columns, article favourites.
package backend;

final class ArticleApi {
	static void register() {
	}
}
