/*
 * Turns a free-text search into an SQL condition fragment plus positional LIKE arguments. tokenize
 * splits the text into terms and folds the words and, or and not into flags on the term that
 * follows. parseStr joins the terms with AND or OR, wraps each one in parentheses, and picks the
 * columns from an optional leading prefix character. The caller supplies the args list, which
 * receives one value for each "?" in the order the placeholders appear.
 */
package org.valrimex.inote;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchPhraseParser {
   static class Token
   {
      String value;
      boolean orOperator;
      boolean not;
   }

   static ArrayList<Token> tokenize(String text)
   {
      ArrayList<Token> tokens = new ArrayList<Token>();
      // Group 1 captures the inside of a double-quoted phrase and group 2 captures a run with no
      // whitespace. For example, foo "bar baz" yields the terms foo and bar baz.
      String quoteRegex = "\"([^\"]*)\"|(\\S+)";

      Matcher m = Pattern.compile(quoteRegex).matcher(text);
      boolean orOperator = false;
      boolean not = false;

      while (m.find()) {
         Token t = new Token();
         if (m.group(1) != null)
            t.value = m.group(1);
         else
            t.value = m.group(2);

         // The check runs on the extracted value, so a quoted "or" is still treated as an
         // operator. An operator with no term after it is dropped.
         if (t.value.equalsIgnoreCase("or")) {
            orOperator = true;
            continue;
         }
         else if (t.value.equalsIgnoreCase("and")) {
            orOperator = false;
            continue;
         }
         else if (t.value.equalsIgnoreCase("not")) {
            not = true;
            continue;
         }

         // On the first token, parseStr never reads orOperator, because no connector is written
         // before index 0.
         t.orOperator = orOperator;
         t.not = not;
         tokens.add(t);

         // operators apply only to the next term
         orOperator = false;
         not = false;
      }

      return tokens;
   }

   static String parseStr(String search, boolean desc, ArrayList<String> args)
   {
      String res = "";

      ArrayList<Token> tokens = tokenize(search);

      for (int i = 0; i < tokens.size(); i++) {
         Token t = tokens.get(i);
         // Example: a or not b gives (title LIKE ? ... OR tags LIKE ? ...) OR  NOT (title LIKE ?
         // ...), with four arguments when desc is false.
         if (i > 0)
            res += t.orOperator ? " OR " : " AND ";

         if (t.not)
            res += " NOT ";

         res += "(";
         // Only an empty quoted phrase ("") produces an empty value. It falls to the default case
         // and matches "%%".
         switch(t.value.isEmpty() ? ' ' : t.value.charAt(0)) {
            case '$':
               res += "title LIKE ? ESCAPE '\\' COLLATE NOCASE";
               // substring(1) drops the prefix, so a lone "$" searches titles with "%%".
               args.add("%" + t.value.substring(1) + "%");
               break;
            case '%':
               res += "description LIKE ? ESCAPE '\\' COLLATE NOCASE";
               args.add("%" + t.value.substring(1) + "%");
               break;
            case '#':
               // raw SQL condition
               res += t.value.substring(1);
               break;
            case '@':
               res += "tags LIKE ? ESCAPE '\\' COLLATE NOCASE";
               args.add("%" + t.value.substring(1) + "%");
               break;
            default:
               // Adds two placeholders, or three when desc is true, and the argument count below
               // must match them exactly.
               res += "title LIKE ? ESCAPE '\\' COLLATE NOCASE OR tags LIKE ? ESCAPE '\\' COLLATE NOCASE" +
                  (desc ? " OR description LIKE ? ESCAPE '\\' COLLATE NOCASE" : "");

               args.add("%" + t.value + "%");
               args.add("%" + t.value + "%");
               if (desc)
                  args.add("%" + t.value + "%");
               break;
         }
         res += ")";
      }

      return res;
   }

}
