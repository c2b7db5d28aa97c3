/*
 * Declares an empty tokenizer type with no fields or methods.
 */
package mercury.contents.common.util.mime;

public class MimeHeaderTokenizer {
}
