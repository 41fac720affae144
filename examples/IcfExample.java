/*
 * A short program that shows IcfJ at work on one file: it parses the file, prints every finding
 * and each record's data as JSON, writes the document back as ICF and prints the index made of it.
 * Run it with the built classes on the class path, e.g.
 *   java -cp target/classes examples/IcfExample.java examples/sample.icf
 */

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.velvoto.icfj.IcfDocument;
import org.velvoto.icfj.IcfRecord;
import org.velvoto.icfj.parser.IcfParser;
import org.velvoto.icfj.parser.ParseResult;
import org.velvoto.icfj.validation.ValidationMessage;
import org.velvoto.icfj.writer.IcfWriter;
import org.velvoto.icfj.writer.IcxGenerator;

/** Parses, prints, rewrites and indexes the ICF file named by its argument. */
public class IcfExample {

    /**
     * Runs the example.
     *
     * @param args the path of an ICF file
     * @throws Exception when the file cannot be read
     */
    public static void main(String[] args) throws Exception {
        Path path = Paths.get(args[0]);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);

        ParseResult result = new IcfParser().parse(text);
        for (ValidationMessage message : result.getMessages()) {
            System.out.println(message);
        }
        IcfDocument document = result.getDocument();

        System.out.println("== Records as JSON");
        for (IcfRecord record : document.getRecords()) {
            System.out.println(record.getData().toPrettyJson());
        }

        System.out.println("== Written back as ICF");
        IcfWriter writer = new IcfWriter();
        System.out.print(writer.write(document));

        System.out.println("== Index");
        IcfDocument index = new IcxGenerator().generate(document, path.getFileName().toString(), text);
        System.out.print(writer.write(index));
    }
}
