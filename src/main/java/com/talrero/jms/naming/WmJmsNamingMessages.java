/*
 * Supplies the English message table behind the naming exceptions' error text. Keys of the form
 * ERR_major give the heading for a failing operation, and keys of the form ERR_major_minor give a
 * MessageFormat pattern for one cause within it. A pair with no row here has no text: for example,
 * major 102 with minor 1002 makes the lookup fail and yield the missing-resource message. The rows
 * sit in one static array that ListResourceBundle turns into its key map, and getContents is the
 * only hook it needs.
 */
package com.talrero.jms.naming;

import java.util.ListResourceBundle;

/**
 * The naming exception loads its bundle under a base name equal to this class's fully qualified
 * name and through this class's class loader, so renaming or moving the class must be matched
 * there.
 */
public class WmJmsNamingMessages
    extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this when it first needs a key and builds its own map from the
     * rows, so later lookups do not read the array again.
     */
    @Override
    public Object[][] getContents()
    {
        // Row order does not matter for lookups, as ERR_118_1030 placed last shows. Every key and
        // value must be non-null, since ListResourceBundle throws NullPointerException on a null
        // entry while building its map.
        return contents;
    }

    /**
     * ResourceBundle declares no getLanguage, so this does not affect how the bundle is chosen or
     * which locale it reports; it only names the language the rows are written in.
     */
    public String getLanguage()
    {
        return "en";
    }

    /**
     * Patterns go through MessageFormat, so {n} takes the n-th token and a lone single quote would
     * open a quoted span, while the escaped double quotes in ERR_118_1028 print as written.
     * Example: ERR_108_1011 with tokens {"3"} gives "Destroy subcontext failed: Cannot destroy a
     * non-empty subcontext. Subcontext has 3 entries." In the load, store and destroy rows, {0} is
     * the context and {1} its store. Most reconstruct and serialize rows put the item in {2} and
     * the exception in {3}, but ERR_118_1030 uses {0} and {1}, so callers must match each row's
     * positions.
     */
    static final Object[][] contents = { { "ERR_100", "Naming Error" },
                                        { "ERR_101", "Lookup Error" },
                                        { "ERR_102", "Bind Error" },
                                        { "ERR_103", "Rebind Error" },
                                        { "ERR_104", "Unbind Error" },
                                        { "ERR_105", "Rename Error" },
                                        { "ERR_106", "List Error" },
                                        { "ERR_107", "List Bindings Error" },
                                        { "ERR_108", "Destroy Subcontext Error" },
                                        { "ERR_109", "Create Subcontext Error" },
                                        { "ERR_110", "Lookup Link Error" },
                                        { "ERR_111", "Get Name Parser Error" },
                                        { "ERR_112", "Compose Error" },
                                        { "ERR_113", "Add to Environment Error" },
                                        { "ERR_114", "Remove from Environment Error" },
                                        { "ERR_115", "Get Environment Error" },
                                        { "ERR_116", "Get Name in Namespace Error" },
                                        { "ERR_117", "URL Syntax Error" },
                                        { "ERR_118", "Broker Storage Read Error" },
                                        { "ERR_119", "Broker Storage Write Error" },
                                        { "ERR_120", "Broker Storage Destroy Error" },
                                        { "ERR_121", "Property Error" },
                                        { "ERR_0", "Unknown" },
                                        { "ERR_100_1001", "Context has been closed or destroyed." },
                                        { "ERR_100_1002", "Name {0} not found." },
                                        { "ERR_100_1003", "Name {0} is not a context. Remaining part of name is {1}" },
                                        { "ERR_100_1004", "Unable to get the object instance for name: {0}. Object class: {1}. Exception: {2}" },
                                        { "ERR_100_1005", "{0} is not a BrokerNamingContext. Object is: {1}" },
                                        { "ERR_100_1006", "Cannot bind an empty name." },
                                        { "ERR_100_1007", "Cannot bind {0}: An object is already bound to that name." },
                                        { "ERR_100_1009", "Cannot bind a null value." },
                                        { "ERR_100_1010", "Name: {0} has more components than the BrokerNamingContext can handle." },
                                        { "ERR_101_1001", "Lookup failed: Context has been closed or destroyed." },
                                        { "ERR_101_1002", "Lookup failed: Name {0} not found." },
                                        { "ERR_101_1003", "Lookup failed: Name {0} is not a context. Remaining part of name is {1}" },
                                        { "ERR_101_1004", "Lookup failed: Unable to get the object instance for name: {0}. Object class: {1}. Exception: {2}" },
                                        { "ERR_102_1001", "Bind failed: Context has been closed or destroyed." },
                                        { "ERR_102_1006", "Bind failed: Cannot bind an empty name." },
                                        { "ERR_102_1007", "Bind failed: An object is already bound to the name {0}." },
                                        { "ERR_103_1001", "Rebind failed: Context has been closed or destroyed." },
                                        { "ERR_103_1006", "Rebind failed: Cannot rebind an empty name." },
                                        { "ERR_104_1001", "Unbind failed: Context has been closed or destroyed." },
                                        { "ERR_104_1002", "Unbind failed: Name {0} not found." },
                                        { "ERR_104_1006", "Unbind failed: Cannot unbind an empty name." },
                                        { "ERR_105_1001", "Rename failed: Context has been closed or destroyed." },
                                        { "ERR_105_1006", "Rename failed: Cannot bind an empty name." },
                                        { "ERR_106_1001", "List failed: Context has been closed or destroyed." },
                                        { "ERR_107_1001", "List bindings failed: Context has been closed or destroyed." },
                                        { "ERR_107_1004", "List bindings failed: Unable to get the object instance for name: {0}. Object class: {1}. Exception: {2}" },
                                        { "ERR_108_1001", "Destroy subcontext failed: Context has been closed or destroyed." },
                                        { "ERR_108_1006", "Destroy subcontext failed: Cannot destroy a subcontext without a name." },
                                        { "ERR_108_1011", "Destroy subcontext failed: Cannot destroy a non-empty subcontext. Subcontext has {0} entries." },
                                        { "ERR_109_1001", "Create subcontext failed: Context has been closed or destroyed." },
                                        { "ERR_109_1006", "Create subcontext failed: Cannot destroy a subcontext without a name." },
                                        { "ERR_109_1007", "Create subcontext failed: An object is already bound with the name {0}." },
                                        { "ERR_110_1008", "Lookup link failed: Operation is not supported." },
                                        { "ERR_111_1001", "GetNameParser failed: Context has been closed or destroyed." },
                                        { "ERR_112_1001", "ComposeName failed: Context has been closed or destroyed." },
                                        { "ERR_112_1006", "ComposeName failed: Cannot compose an empty name." },
                                        { "ERR_113_1001", "AddToEnvironment failed: Context has been closed or destroyed." },
                                        { "ERR_113_1006", "AddToEnvironment failed: Cannot add property without a name." },
                                        { "ERR_113_1009", "AddToEnvironment failed: Cannot add property {0} without a value." },
                                        { "ERR_114_1001", "RemoveFromEnvironment failed: Context has been closed or destroyed." },
                                        { "ERR_114_1006", "RemoveFromEnvironment failed: Cannot remove property without a name." },
                                        { "ERR_115_1001", "GetEnvironment failed: Context has been closed or destroyed." },
                                        { "ERR_116_1001", "GetNameInNamespace failed: Context has been closed or destroyed." },
                                        { "ERR_117_1012", "Missing protocol." },
                                        { "ERR_117_1013", "Format is not recognized." },
                                        { "ERR_117_1014", "BrokerHost information is missing." },
                                        { "ERR_117_1017", "Context name information is missing." },
                                        { "ERR_118_1018", "Unable to reconstruct Context from {0} in {1}: Invalid Subcontext name: {2}." },
                                        { "ERR_118_1019", "Unable to reconstruct ConnectionFactory {2} from {0} in {1}: JMS Exception: {3}" },
                                        { "ERR_118_1020", "Unable to reconstruct Topic: {2} from {0} in {1}. JMS Exception: {3}" },
                                        { "ERR_118_1021", "Unable to reconstruct Queue: {2} from {0} in {1}. JMS Exception: {3}" },
                                        { "ERR_118_1022", "Unable to load context {0} from: {1}. Broker Exception: {2}" },
                                        { "ERR_118_1023", "Unable to load context {0} from: {1}. I/O Exception: {2}" },
                                        { "ERR_118_1024", "Unable to load context {0} from: {1}. ClassNotFound Exception: {2}" },
                                        { "ERR_118_1028", "Unable to load context {0} from: {1}. Context store name \"{0}\" is not a valid Broker Document name." },
                                        { "ERR_119_1019", "Unable to serialize ConnectionFactory {2} from {0} in {1}: JMS Exception: {3}" },
                                        { "ERR_119_1020", "Unable to serialize Topic: {2} from {0} in {1}. JMS Exception: {3}" },
                                        { "ERR_119_1021", "Unable to serialize Queue: {2} from {0} in {1}. JMS Exception: {3}" },
                                        { "ERR_119_1022", "Unable to store context {0} in: {1}. Broker Exception: {2}" },
                                        { "ERR_119_1023", "Unable to store context {0} in: {1}. I/O Exception: {2}" },
                                        { "ERR_119_1025", "Unable to store context {0} in: {1}. Read-only access." },
                                        { "ERR_119_1026", "Unable to store context {0} in: {1}. Another process has changed the backing store." },
                                        { "ERR_120_1022", "Unable to destroy context {0} stored in: {1}. Broker Exception: {2}" },
                                        { "ERR_120_1025", "Unable to destroy context {0} stored in: {1}. Read-only access." },
                                        { "ERR_121_1027", "Property {0} is not of type java.lang.String." },
                                        { "ERR_121_1029", "Unable to set child cluster connection factories for Composite Factory {0} .Exception {1} " },
                                        { "ERR_118_1030", "Unable to reconstruct ConnectionFactory {0} due to an invalid property value. Exception {1} " }
    };
}
