package unnamed;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

public final class TalvitecTokenMarker extends TokenMarker {
    /**
     * Shared by every instance made with the public constructor; it is filled on first use.
     */
    private static KeywordMap keywords;

    private boolean preprocessor;
    private KeywordMap keywordMap;
    private int tokenStart;
    private int wordStart;

    public TalvitecTokenMarker() {
        // Preprocessing is off here, so a '#' never starts a token.
        this(false, createKeywords());
    }

    private TalvitecTokenMarker(boolean preprocessor, KeywordMap keywordMap) {
        this.preprocessor = preprocessor;
        this.keywordMap = keywordMap;
    }

    public final byte markTokensImpl(byte state, Segment s, int line) {
        char[] array = s.array;
        int offset = s.offset;
        // Both markers are array indices, starting at the segment offset, and addToken receives
        // lengths computed from them.
        tokenStart = offset;
        wordStart = offset;
        int end = offset + s.count;
        boolean escape = false;

        for (int i = offset; i < end; i++) {
            char c = array[i];
            // Each backslash flips escape, so two backslashes cancel and only an odd run escapes
            // the character after it.
            if (c == '\\')
                escape = !escape;
            else {
                switch (state) {
                case Token.NULL:
                    switch (c) {
                    case '\'':
                        // The word before the quote is looked up first, so a keyword directly
                        // before it is still coloured.
                        markKeyword(s, i);
                        if (escape) {
                            escape = false;
                            continue;
                        }
                        // Text before the quote is flushed in the current state, and the quote
                        // itself starts the literal token.
                        addToken(i - tokenStart, state);
                        // Single-quoted text is tracked as LITERAL2 but emitted as LITERAL1 when
                        // it closes.
                        state = Token.LITERAL2;
                        wordStart = i;
                        tokenStart = i;
                        continue;
                    case '"':
                        markKeyword(s, i);
                        if (escape) {
                            escape = false;
                            continue;
                        }
                        addToken(i - tokenStart, state);
                        state = Token.LITERAL1;
                        wordStart = i;
                        tokenStart = i;
                        continue;
                    case '#':
                        if (escape) {
                            escape = false;
                            continue;
                        }
                        // markKeyword always returns false, so with preprocessing on the whole
                        // rest of the line from '#' becomes one KEYWORD2 token.
                        if (preprocessor && !markKeyword(s, i)) {
                            addToken(i - tokenStart, state);
                            addToken(end - i, Token.KEYWORD2);
                            wordStart = end;
                            tokenStart = end;
                            // Setting i to end stops the loop after the increment.
                            i = end;
                        }
                        continue;
                    case '/':
                        escape = false;
                        markKeyword(s, i);
                        if (end - i > 1) {
                            switch (array[i + 1]) {
                            case '*':
                                addToken(i - tokenStart, state);
                                wordStart = i;
                                tokenStart = i;
                                if (end - i > 2 && array[i + 2] == '*')
                                    state = Token.COMMENT2;
                                else
                                    state = Token.COMMENT1;
                                break;
                            case '/':
                                addToken(i - tokenStart, state);
                                // A '//' comment takes the rest of the line, so scanning stops
                                // here.
                                addToken(end - i, Token.COMMENT1);
                                wordStart = end;
                                tokenStart = end;
                                i = end;
                                break;
                            }
                        }
                        continue;
                    default:
                        escape = false;
                        // Only characters that cannot be part of an identifier end a word; in "int
                        // x" the space at index 3 triggers the lookup of "int".
                        if (!Character.isLetterOrDigit(c) && c != '_')
                            markKeyword(s, i);
                        continue;
                    }
                // Every NULL branch ends in continue, so control never falls into these cases from
                // above.
                case Token.COMMENT1:
                case Token.COMMENT2:
                    escape = false;
                    if (c == '*' && end - i > 1 && array[i + 1] == '/') {
                        i++;
                        addToken((i + 1) - tokenStart, state);
                        state = Token.NULL;
                        wordStart = i + 1;
                        tokenStart = i + 1;
                    }
                    break;
                case Token.LITERAL1:
                    if (escape) {
                        escape = false;
                        break;
                    }
                    if (c == '"') {
                        // The +1 includes the closing quote in the literal token.
                        addToken(i - tokenStart + 1, state);
                        state = Token.NULL;
                        wordStart = i + 1;
                        tokenStart = i + 1;
                    }
                    break;
                case Token.LITERAL2:
                    if (escape) {
                        escape = false;
                        break;
                    }
                    if (c == '\'') {
                        addToken(i - tokenStart + 1, Token.LITERAL1);
                        state = Token.NULL;
                        wordStart = i + 1;
                        tokenStart = i + 1;
                    }
                    break;
                default:
                    throw new InternalError("Invalid state: " + state);
                }
            }
        }

        // The end of the line is a word boundary too, so a keyword at the very end is still
        // marked.
        if (state == Token.NULL) markKeyword(s, end);
        
        switch (state) {
            // An unclosed quote turns the rest of the line INVALID and does not carry over to the
            // next line.
            case Token.LITERAL1: case Token.LITERAL2: // unterminated literal
                addToken(end - tokenStart, Token.INVALID);
                state = Token.NULL;
                break;
            case Token.KEYWORD2:
                addToken(end - tokenStart, state);
                if (!escape)
                    state = Token.NULL;
            default:
                addToken(end - tokenStart, state);
                break;
        }
        
        return state;
    }

    private static KeywordMap createKeywords() {
        if (keywords == null) {
            // Built once; later calls return the same map, and false makes lookups case-sensitive.
            keywords = new KeywordMap(false);
            // KEYWORD3 marks types and modifiers, KEYWORD1 marks statements, declarations and
            // logical words, and KEYWORD2 marks the boolean literals.
            keywords.add("chan", Token.KEYWORD3);
            keywords.add("clock", Token.KEYWORD3);
            keywords.add("bool", Token.KEYWORD3);
            keywords.add("int", Token.KEYWORD3);
            keywords.add("void", Token.KEYWORD3);

            keywords.add("struct", Token.KEYWORD3);
            keywords.add("typedef", Token.KEYWORD3);
            
            keywords.add("urgent", Token.KEYWORD3); //modifiers
            keywords.add("broadcast", Token.KEYWORD3);

            keywords.add("commit", Token.KEYWORD1);
            keywords.add("const", Token.KEYWORD1);
            keywords.add("init", Token.KEYWORD1);
            keywords.add("invariant", Token.KEYWORD1);
            keywords.add("location", Token.KEYWORD1);
            keywords.add("process", Token.KEYWORD1);
            keywords.add("rate", Token.KEYWORD1);
            keywords.add("state", Token.KEYWORD1);
            keywords.add("guard", Token.KEYWORD1);
            keywords.add("sync", Token.KEYWORD1);
            keywords.add("assign", Token.KEYWORD1);
            keywords.add("system", Token.KEYWORD1);
            keywords.add("trans", Token.KEYWORD1);
            keywords.add("deadlock", Token.KEYWORD1);
            
            keywords.add("and", Token.KEYWORD1);
            keywords.add("or", Token.KEYWORD1);
            keywords.add("not", Token.KEYWORD1);
			keywords.add("imply", Token.KEYWORD1);
            
            keywords.add("true", Token.KEYWORD2);
            keywords.add("false", Token.KEYWORD2);

            keywords.add("for", Token.KEYWORD1);
            keywords.add("forall", Token.KEYWORD1); //quantifier
            keywords.add("exists", Token.KEYWORD1); //quantifier
            keywords.add("while", Token.KEYWORD1);
            keywords.add("do", Token.KEYWORD1);
            keywords.add("if", Token.KEYWORD1);
            keywords.add("else", Token.KEYWORD1);
            keywords.add("return", Token.KEYWORD1);
            keywords.add("rate", Token.KEYWORD1);
            keywords.add("before_update", Token.KEYWORD1);
            keywords.add("after_update", Token.KEYWORD1);
        }

        return keywords;
    }

    
    private boolean markKeyword(Segment s, int i) {
        // The word runs from wordStart up to the boundary i, exclusive: wordStart 4 and i 9 look
        // up five characters.
        int len = i - wordStart;
        byte id = keywordMap.lookup(s, wordStart, len);
        if (id != Token.NULL) {
            // Plain text between the pending token start and the word is flushed as NULL first, so
            // tokens stay contiguous.
            if (wordStart != tokenStart)
                addToken(wordStart - tokenStart, Token.NULL);
            addToken(len, id);
            // tokenStart moves to the boundary character, which belongs to the next token.
            tokenStart = i;
        }
        // The next word starts after the boundary even when nothing matched, so the boundary
        // character is never part of a word.
        wordStart = i + 1;
        return false;
    }
}
