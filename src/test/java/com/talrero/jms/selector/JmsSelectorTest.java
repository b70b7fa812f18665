/*
 * Checks, by exact or partial string match, how JmsSelector.JmsSelectorToBrokerFilter turns JMS
 * selectors into broker filter expressions, and that an incomplete selector throws
 * InvalidSelectorException.
 */
package com.talrero.jms.selector;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.InvalidSelectorException;

import org.junit.jupiter.api.Test;

/** A JMS selector becomes a broker filter. */
class JmsSelectorTest {

    @Test
    void selectorBecomesBrokerFilter() throws Exception {
        String filter = JmsSelector.JmsSelectorToBrokerFilter("JMSPriority > 4 AND color LIKE 're_%'");
        assertTrue(filter.contains("_env.priority"), filter);
        // LIKE becomes an anchored regexpMatch: '_' turns into '.' and '%' into '.*', so 're_%'
        // gives ^re..*$.
        assertTrue(filter.contains("regexpMatch(Properties.color, \"^re..*$\")"), filter);
        assertThrows(InvalidSelectorException.class, () -> JmsSelector.JmsSelectorToBrokerFilter("color ="));
    }

    @Test
    void notLikeAndInListsKeepTheirMeaning() throws Exception {
        assertEquals("!(regexpMatch(Properties.name, \"^a.*$\"))",
            JmsSelector.JmsSelectorToBrokerFilter("name NOT LIKE 'a%'"));
        // NOT IN becomes a parenthesised chain of != joined by &&, and the doubled quote in
        // 'it''s' comes out as one quote.
        assertEquals("(Properties.c != \"red\" && Properties.c != \"it's\")",
            JmsSelector.JmsSelectorToBrokerFilter("c NOT IN ('red', 'it''s')"));
        assertEquals("Properties.color == \"red\" && (Properties.size < 3 || Properties.size > 9)",
            JmsSelector.JmsSelectorToBrokerFilter("color = 'red' AND size NOT BETWEEN 3 AND 9"));
        // IS NOT NULL on the header is rendered as 1 == 1, and the single backslash in 'a\' is
        // doubled inside the filter's string literal.
        assertEquals("1 == 1 && Properties.p == \"a\\\\\"",
            JmsSelector.JmsSelectorToBrokerFilter("JMSPriority IS NOT NULL AND p = 'a\\'"));
    }
}
