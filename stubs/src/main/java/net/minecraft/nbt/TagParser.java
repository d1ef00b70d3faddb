// Stand-in for Minecraft's TagParser (host): reads SNBT, as a command's item or entity data is typed: compounds,
// lists, strings (quoted or not), numbers with their b/s/l/f/d suffix (plain: int, or double with a point) and
// true/false (bytes).
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** readStruct: a compound, {key: value, ...}. */
    public CompoundTag m_129373_() throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        expect('{');
        while (!next('}')) {
            // An empty key is accepted here; Minecraft's TagParser throws "Expected key".
            String key = readString();
            expect(':');
            tag.m_128365_(key, readValue());
            if (!next(',') && !ahead('}')) throw CommandSyntaxException.at(reader, "Expected '}'");
        }
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '{') return m_129373_();
        if (next('[')) {
            ListTag list = new ListTag();
            while (!next(']')) {
                // Mixing element types fails with ListTag's UnsupportedOperationException here,
                // not with a syntax error as in Minecraft; typed arrays such as [I;1,2] are not
                // parsed.
                list.add(readValue());
                if (!next(',') && !ahead(']')) throw CommandSyntaxException.at(reader, "Expected ']'");
            }
            return list;
        }
        if (ahead('"')) return new ValueTag(Tag.TAG_STRING, readString());
        String text = readString();
        if (text.isEmpty()) throw CommandSyntaxException.at(reader, "Expected value");
        try {
            String number = text.substring(0, text.length() - 1);
            return switch (Character.toLowerCase(text.charAt(text.length() - 1))) {
                case 'b' -> new ValueTag(Tag.TAG_BYTE, Byte.parseByte(number));
                case 's' -> new ValueTag(Tag.TAG_SHORT, Short.parseShort(number));
                case 'l' -> new ValueTag(Tag.TAG_LONG, Long.parseLong(number));
                case 'f' -> new ValueTag(Tag.TAG_FLOAT, Float.parseFloat(number));
                case 'd' -> new ValueTag(Tag.TAG_DOUBLE, Double.parseDouble(number));
                // Only lower-case true and false become bytes here; Minecraft matches them
                // ignoring case.
                default -> text.equals("true") || text.equals("false") ? new ValueTag(Tag.TAG_BYTE, (byte) (text.equals("true") ? 1 : 0))
                        : text.contains(".") ? new ValueTag(Tag.TAG_DOUBLE, Double.parseDouble(text))
                        : new ValueTag(Tag.TAG_INT, Integer.parseInt(text));
            };
        } catch (NumberFormatException notANumber) {
            return new ValueTag(Tag.TAG_STRING, text);
        }
    }

    /** A quoted string, or the run of 0-9, A-Z, a-z, _, -, . and + (brigadier's unquoted characters). */
    private String readString() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (ahead('"')) return reader.readString();
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || "_-.+".indexOf(reader.peek()) >= 0)) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private boolean ahead(char c) {
        return reader.canRead() && reader.peek() == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!next(c)) throw CommandSyntaxException.at(reader, "Expected '" + c + "'");
    }

    /** Skips whitespace; true, past it, when the next character is c. */
    private boolean next(char c) {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == c) {
            reader.skip();
            return true;
        }
        return false;
    }
}
