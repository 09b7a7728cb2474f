/*
 * Checks that chat and console texts come from messages.conf and the chat prefix from
 * plugin.prefix in config.conf, both read again on reload. append adds keys to the exported files
 * after boot; the second test writes whole files before boot instead. The rules covered: a text
 * starting with a colour gets no prefix, a text already starting with the prefix is not prefixed
 * again, empty or missing texts are not sent, a placeholder is replaced at every place it occurs,
 * and an unreadable messages.conf keeps the last good texts.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J14: texts from messages.conf, chat prefix from config.conf plugin.prefix. */
class MessagesTest extends ServerTest {

    private void append(String file, String text) throws IOException {
        // The leading newline keeps an appended key off the file's existing last line.
        Files.writeString(root.resolve("plugins/FunTalismans").resolve(file), "\n" + text + "\n", StandardOpenOption.APPEND);
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void changedTextsAndPrefixShowAfterReload() throws IOException {
        boot();
        SPlayer op = op("Op");
        append("messages.conf", "commands.give.success = \"Handed {amount} {talisman} to {player}\"\n"
                + "commands.reload.success = \"&aDone: {count}\"\n"
                + "console.prefix = \"<FT> \"\nconsole.reload.talismans = \"Now {count} talismans\"");
        append("config.conf", "plugin.prefix = \"&6[FT]\"");
        server.dispatch(op, "ft reload");
        // Both reload texts show 5 for {count} with the exported talisman files.
        assertEquals("\u00a7aDone: 5", last(op.messages()), "a coloured text gets no prefix");
        assertTrue(output().contains("<FT> Now 5 talismans"));

        server.dispatch(op, "ft give Op tal-mraka 2");
        assertEquals("\u00a76[FT] Handed 2 tal-mraka to Op", last(op.messages()));
    }

    @Test
    void prefixIsNotDoubledAndAbsentOrEmptyTextsAreNotSent() throws IOException {
        dataFile("config.conf", "plugin.prefix = \"[FT]\"\n");
        dataFile("messages.conf", "commands {\n no-permission = \"[FT] denied\"\n usage.give = \"\"\n"
                + " give.player-not-found = \"No {player} here, {player}!\"\n}\n");
        dataFile("talismans.conf", "talismans { relic { material = FEATHER } }\n");
        boot();
        SPlayer guest = server.join("Guest");
        SPlayer op = op("Op");

        server.dispatch(guest, "ft give Guest relic");
        assertEquals(List.of("[FT] denied"), guest.messages());
        // This command hits the empty usage text, and the next one an unknown talisman, whose text
        // this file leaves out.
        server.dispatch(op, "ft give");
        server.dispatch(op, "ft give Op nope");
        assertEquals(List.of(), op.messages(), "an empty or missing text is not sent");
        server.dispatch(op, "ft give Nobody relic");
        assertEquals(List.of("[FT] No Nobody here, Nobody!"), op.messages());

        Path messages = root.resolve("plugins/FunTalismans/messages.conf");
        // A truncated file that cannot be parsed.
        Files.writeString(messages, "commands { no-permission = \n");
        server.dispatch(op, "ft reload");
        assertTrue(output().stream().anyMatch(l -> l.contains("Could not read messages.conf")));
        // Guest lacks permission, so this shows which no-permission text is still in use after the
        // failed reload.
        server.dispatch(guest, "ft reload");
        assertEquals("[FT] denied", last(guest.messages()), "a broken messages.conf keeps the last good texts");
    }
}
