/*
 * Delivery rule node: a leaf holds a tag, a value and flags, while and and or wrap rules in group
 * nodes whose _mode marks the group kind and whose _sub starts a member list linked through _next.
 */
package com.dalnorix.sdk.msg;

public final class Rule extends RuleConstant {
    int _flags;
    String _mode;
    Rule _next;
    Rule _sub;
    String _tag;
    String _value;

    public static Rule Build(String tag, int flags, String value) {
        Rule rule = new Rule();
        rule._tag = tag;
        rule._value = value;
        rule._flags = flags;
        return rule;
    }

    public static Rule Build(String tag, String value) {
        Rule rule = new Rule();
        rule._tag = tag;
        rule._value = value;
        return rule;
    }

    public static Rule Build(String tag) {
        Rule rule = new Rule();
        rule._tag = tag;
        return rule;
    }

    /**
     * Adds to an existing and-group by prepending, otherwise wraps this rule in a new group first.
     * Example: R("x","1").and("y","2").and("z","3") gives one group whose _sub list reads z, y, x.
     */
    public Rule and(String tag, String tag_rule) {
        if (this._mode == "A") {
            Rule r = Build(tag, tag_rule);
            r._next = this._sub;
            this._sub = r;
            return this;
        }
        Rule group = new Rule();
        group._mode = "A";
        group._sub = this;
        return group.and(tag, tag_rule);
    }

    /**
     * Mirrors and: calling or on an and-group nests that whole group as a member of a new
     * or-group.
     */
    public Rule or(String tag, String tag_rule) {
        if (this._mode == "O") {
            Rule r = Build(tag, tag_rule);
            r._next = this._sub;
            this._sub = r;
            return this;
        }
        Rule group = new Rule();
        group._mode = "O";
        group._sub = this;
        return group.or(tag, tag_rule);
    }
}
