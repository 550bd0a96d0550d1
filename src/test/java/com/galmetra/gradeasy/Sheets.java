package com.galmetra.gradeasy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Draws answer sheets as the README describes them: a student-info box over six answer boxes in
 * three columns of two, read column by column.
 */
class Sheets {
    /**
     * marks[box][row] sets bit i to fill choice i of that row; each box gets as many rows as it has
     * marks.
     */
    static BufferedImage draw(int[][] marks) {
        // The same 1000-by-1400 size as the blank image in the failure test.
        BufferedImage sheet = new BufferedImage(1000, 1400, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = sheet.createGraphics();

        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 1000, 1400);
        graphics.setColor(Color.BLACK);
        graphics.setStroke(new BasicStroke(3));
        graphics.drawRect(150, 40, 700, 150);

        for (int box = 0; box < marks.length; box++) {
            // Box b sits in column b / 2 and row b % 2. Box 3 is at x 370, y 820, so boxes fill
            // each column first.
            int x = 60 + box / 2 * 310;
            int y = 240 + box % 2 * 580;

            graphics.setStroke(new BasicStroke(3));
            graphics.drawRect(x, y, 260, 540);
            graphics.setStroke(new BasicStroke(2));

            for (int row = 0; row < marks[box].length; row++) {
                for (int choice = 0; choice < 6; choice++) {
                    if ((marks[box][row] >> choice & 1) == 1) {
                        // Choice c of row r sits at x + 44 + 36c, y + 14 + 44r, 28 across. Twelve
                        // rows end at y + 526, inside the 540-tall box.
                        graphics.fillOval(x + 44 + choice * 36, y + 14 + row * 44, 28, 28);
                    }
                    else {
                        graphics.drawOval(x + 44 + choice * 36, y + 14 + row * 44, 28, 28);
                    }
                }
            }
        }

        graphics.dispose();
        return sheet;
    }

    /** The sheet a little turned on a darker ground, as a phone would take it. */
    static BufferedImage photograph(BufferedImage sheet) {
        BufferedImage photo = new BufferedImage(1300, 1750, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = photo.createGraphics();

        graphics.setColor(new Color(60, 60, 60));
        graphics.fillRect(0, 0, 1300, 1750);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Turned 3 degrees about the center. The sheet placed at 150,175 is centered in 1300 by
        // 1750.
        graphics.rotate(Math.toRadians(3), 650, 875);
        graphics.drawImage(sheet, 150, 175, null);
        graphics.dispose();
        return photo;
    }

    static String base64(BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();

        // PNG, so the drawn pixels reach the module without lossy changes.
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
