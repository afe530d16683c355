/*
 * For each directory named on the command line, runs ManifestGenerator twice on every file
 * directly inside it whose path ends in .ppml. The first run uses -skip and writes a -compare.pdf
 * file beside the source, and the second writes a -output.pdf file. Subdirectories are not
 * searched, and arguments that are not directories are skipped because listFiles returns null for
 * them.
 */
package net.dalvebex.checkPPML;

import java.util.Vector;

public class BatchRunner {
    static void convert(String fileName) {
        System.err.println("Generating compare: "+fileName);
        java.io.File src=new java.io.File(fileName);
        Vector cmd=new Vector();
        cmd.add("-distiller");
        cmd.add("-skip");
        cmd.add("-pdf");
        // The pattern is anchored to the end, so /d/a.ppml becomes /d/a-compare.pdf, and ".ppml"
        // elsewhere in the path is left alone.
        cmd.add(src.getAbsolutePath().replaceAll("\\.ppml$",
                                                 "-compare.pdf"));
        cmd.add(src.getAbsolutePath());
        ManifestGenerator.main((String[])cmd.toArray(new String[0]));
        // skipMode is a static flag, so it is cleared here to keep the second run from inheriting
        // state left by the first.
        ManifestGenerator.skipMode=false;
        System.err.println("Generating output: "+fileName);
        cmd.clear();
        cmd.add("-distiller");
        cmd.add("-pdf");
        cmd.add(src.getAbsolutePath().replaceAll("\\.ppml$",
                                                 "-output.pdf"));
        cmd.add(src.getAbsolutePath());
        ManifestGenerator.main((String[])cmd.toArray(new String[0]));
    }

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            System.err.println("Converting directory "+args[i]);
            java.io.File dir = new java.io.File(args[i]);
            java.io.File[] files;
            if ((files = dir.listFiles()) != null) {
                for (int j = 0; j < files.length; j++) {
                    String filename=files[j].getAbsolutePath();
                    if (filename.endsWith(".ppml")) {
                        convert(filename);
                    }
                }
            }
        }
    }

}
