/*
 * Wraps text with Font.wrap, splits the lines into pages by height and draws one page at a time.
 * Lines beginning with a backslash are commands: \l, \r and \c set the alignment, \i followed by
 * two digits draws an image from images, and \p forces a page break. The constructor calls
 * paginate, which fills pageBreaks and totalHeight; drawPage then needs page between 0 and
 * pageBreakCount.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLayout
{
    public static int NO_INDEX = -1;
    
    public Font font;
    
    public Image[] images;

    public String[] lines;
    /**
     * Starting line of each page after the first, followed by lines.length as an end marker.
     */
    public int[] pageBreaks;

    public int alignment;
    public int maxHeight;
    /**
     * Height of the tallest page, set by paginate.
     */
    public int totalHeight;
    
    public int width;
    public int page;
    public int pageBreakCount;
    public boolean laidOut;

    public TextLayout(String text, Image[] images, int width, int maxHeight, Font font)
    {
        this.images = images;
        this.width = width;
        this.maxHeight = maxHeight;
        this.font = font;
        
        lines = font.wrap(text, width);
        
        // calculate pages
        paginate();
    }

    
    public void drawPage(Graphics g, int x, int y)
    {
        laidOut = true;
        alignment = 0;
        
        for (int i = 0, pageBreakIndex = 0; ; i++)
        {
            if (i == pageBreaks[pageBreakIndex])
            {
                pageBreakIndex++;
            	if (pageBreakIndex > page) return; // draw only the given page
            }
                	
            String line = lines[i];
            char formatSpecifier = 0;
            // Lines starting with a backslash are commands. Alignment starts left on each call and
            // \l, \r or \c on earlier pages also apply, so a page inherits the alignment of the
            // pages before it.
            if (line.length() > 0 && line.charAt(0) == '\\')
                formatSpecifier = line.charAt(1);

            // alignment: 0 = left, 1 = center, 2 = right
            if (formatSpecifier == 'l')
            {
                alignment = 0;
            }
            else if (formatSpecifier == 'r')
            {
                alignment = 2;
            }
            else if (formatSpecifier == 'c')
            {
                alignment = 1;
            }
            else if (formatSpecifier == 'i')
            {
            	// Images on other pages are skipped without moving y.
            	if (pageBreakIndex == page)
            	{
                	// The text \i03 gives images[3], and non-digit characters make parseInt throw.
                	int imageIndex = Integer.parseInt(line.substring(2, 4));
                	Image image = images[imageIndex];

                	g.drawImage(image, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
                	y += 0 + image.getHeight();
            	}
            }
            else if (formatSpecifier == 0 && pageBreakIndex == page) 
            {
                if (alignment == 1)
                    font.drawString(g, line, x + (width >> 1), y, Graphics.HCENTER);
                else if (alignment == 2)
                    font.drawString(g, line, x + width, y, Graphics.RIGHT);
                else font.drawString(g, line, x, y, Graphics.LEFT);
                
                y += 0 + font.lineHeight;
            }
        }

    }

    public void paginate()
    {
        int size = lines.length;
        // At most one break a line, plus the terminating entry.
        pageBreaks = new int[size + 1];
        int k = 0;
        boolean flag = false;
        totalHeight = 0;

        // h is the height of the page being filled.
        for (int i = 0, h = 0; i < size; i++)
        {
            String line = lines[i];
            char formatSpecifier = 0;
            if (line.length() > 0 && line.charAt(0) == '\\')
                formatSpecifier = line.charAt(1);
            
            int height = 0;

            if (formatSpecifier == 'p')
            {
                // A \p on a page with no content yet adds no break, and its height is 0.
                if (h > 0) flag = true;
            }
            else if (formatSpecifier == 'i')
            {
            	int imageIndex = Integer.parseInt(line.substring(2, 4));
            	Image image = images[imageIndex];
            	height += image.getHeight();
                // With maxHeight 100 and lineHeight 12, eight lines reach 96 and the ninth makes
                // 108, so the ninth line starts the next page.
                if (h + height > maxHeight) flag = true;
                h += height;
            }
            else if (formatSpecifier == 0)
            {
                height += font.lineHeight;
                if (h + height > maxHeight) flag = true;
                h += height;
            }

            // The line that overflowed is not part of the page it ends.
            if (flag && (h - height > totalHeight))
                totalHeight = h - height;
            
            if (flag)
            {
                pageBreaks[k++] = i;
                // The new page starts with the height of the line that overflowed it.
                h = height;
                flag = false;
            }

            // The last page is measured only here, since no break closes it.
            if (i == size - 1 && h > totalHeight)
                totalHeight = h;
        }
        
        // The number of pages is pageBreakCount + 1.
        pageBreakCount = k;

        // last page break
        pageBreaks[k++] = size;
    }
}
