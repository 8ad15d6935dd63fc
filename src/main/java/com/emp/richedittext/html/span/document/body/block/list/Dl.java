/*
 * A list span written as "dl". Its nested Dt and Dd classes extend Li and change only the tag
 * name, so code that looks up Li spans finds them too. All three return null attributes.
 */
package com.emp.richedittext.html.span.document.body.block.list;

public class Dl implements ListSpan {

    @Override
    public String getTag() {
        return "dl";
    }

    @Override
    public String getAttributes() {
        return null;
    }

    public static class Dt extends Li {

        @Override
        public String getTag() {
            return "dt";
        }

        @Override
        public String getAttributes() {
            return null;
        }
    }

    public static class Dd extends Li {

        @Override
        public String getTag() {
            return "dd";
        }

        @Override
        public String getAttributes() {
            return null;
        }
    }

}
