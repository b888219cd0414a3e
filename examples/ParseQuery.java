import com.bradato.sdk.search.query.Query;
import com.bradato.util.parser.QueryParsers;

/**
 * Parses a query given on the command line and prints it back as query-language text, then
 * pretty-printed.
 */
public class ParseQuery {
    public static void main(String[] args) {
        // The arguments are joined with single spaces, so a query typed unquoted on the command
        // line arrives whole.
        Query query = new QueryParsers().parseQuery(String.join(" ", args));
        System.out.println(query);
        System.out.print(query.prettyFormat());
    }
}
