package com.telteno.ms.telteno_pc;

public final class R {

    public static final class xml {
    }

    public final static class anim {
    }

    public final static class array {
    }


    public final static class bool {
    }

    public final static class color {
    }

    public final static class dimen {
    }

    public final static class drawable {
    }

    public final static class id {
    }

    public final static class integer {
    }

    public final static class layout {
    }

    public final static class menu {
    }


    public final static class mipmap {
    }


    public final static class plurals {
    }

    public final static class raw{

    }



    public final static class string{

    }

    public final static class style{

    }

    public final static class attr {

    }





    public final static class styleable
    {
        public final static int[] textAppearanceAttrs = new int[] {
        16842804, 2130903040, 2130903062, 2130903069, 
        2130903086, 2130903087
        };

        public final static int[] singleAttr = new int[] {
        2130903083
        };

        public final static int[] leadingAttrs = new int[] {
        2130903045, 2130903046, 
        2130903047
        };

        public final static int[] textAttrs = new int[] {
        16843087, 2130903062, 2130903082, 
        2130903086, 2130903087
        };

        public final static int[] trailingAttrs = new int[] {
        2130903088, 2130903089, 
        2130903090
        };

        public final static int[] extendedTextAppearanceAttrs = new int[] {
        16842804, 2130903062, 2130903069, 
        2130903086, 2130903087, 2130903091, 
        2130903095
        };

        public final static int[] middleAttrs = new int[] {
        2130903064, 2130903065, 
        2130903066
        };

        public final static int[] attrRange = new int[] {
        2130903078, 2130903079, 
        2130903080, 2130903081
        };
    };
}
