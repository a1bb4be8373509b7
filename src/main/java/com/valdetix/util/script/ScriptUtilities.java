package com.valdetix.util.script;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ScriptUtilities {

    public static final String COMMENT_REGEX = "/\\*(?:.|[\\n\\r])*?\\*/";

    private ScriptUtilities() {

    }

    /**
     * Splits the script into its individual commands. Removes all comments
     * between /* and   * / and then returns all the commands, separated by ;
     *
     */
    public static List<String> getStatements(String script) {
        // strip out comments.
        script = script.replaceAll(COMMENT_REGEX, "");

        // Splits on every semicolon, including ones inside string literals. Blank pieces are
        // dropped after trimming.
        List<String> statements = List.of(script.split(";"));
        return statements.stream()
              .map(String::trim)
              .filter(Predicate.not(String::isEmpty))
              .collect(Collectors.toList());
    }

    /**
     * The lookahead stops matches like UPDATED, but there is no leading boundary. The keyword can
     * match anywhere in the statement, including inside literals or identifiers such as
     * LAST_UPDATE.
     */
    private static final Pattern UPDATE_KEYWORDS
          = Pattern.compile(
                "(?:INSERT|UPDATE|DELETE|DROP|TRUNCATE|ALTER\\s+TABLE)(?![A-Za-z0-9_$#])",
                Pattern.CASE_INSENSITIVE
          );

    /**
     * Returns if the given statement is designed to edit data in a DB. Can be
     * used to apply user or other special restrictions to scripts.
     *
     * @param sql the SQL statement to test
     * @return true if the sql will update data, false otherwise
     */
    public static boolean isUpdate(String sql) {
        return UPDATE_KEYWORDS.matcher(sql).find();
    }

}
