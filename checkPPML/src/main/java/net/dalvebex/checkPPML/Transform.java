/*
 * A command-line tool that applies the XSLT stylesheet named in the first argument to the XML file
 * named in the second and writes the result to standard output. The stylesheet receives the
 * input's file name, without its directory, as the data parameter, and an optional third argument
 * as config-file.
 */
package net.dalvebex.checkPPML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class Transform {
    public static void main(String args[]) throws Exception
    {
        try {
            Transformer t;

            t = TransformerFactory.newInstance()
                    .newTransformer(new StreamSource(args[0]));
            Source src = new StreamSource(args[1]);
            Result res = new StreamResult(System.out);
            t.setParameter("data", new java.io.File(args[1]).getName());
            if (args.length == 3) {
                t.setParameter("config-file", args[2]);
            }
            t.transform(src, res);
        } catch (Throwable e) {
            Throwable tmp;

            tmp = e;
            // The innermost cause is reported, so a configuration error prints its message with
            // its location. Any failure, including missing arguments, ends with exit status 1.
            while (tmp.getCause() != null)
                tmp = tmp.getCause();
            if (tmp instanceof TransformerConfigurationException) {
                System.err.print("Problem: ");
                System.err.println(((TransformerConfigurationException)tmp).getMessageAndLocation());
            } else {
                System.err.println(tmp);
            }
            System.exit(1);
        }
    }
}
