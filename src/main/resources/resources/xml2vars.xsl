<?xml version="1.0" encoding="UTF-8"?>
<!-- Each element that holds text becomes name=value, the pairs joined with &. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:template match="/">
        <xsl:for-each select="//*[normalize-space(text())]">
            <xsl:if test="position() &gt; 1">&amp;</xsl:if>
            <xsl:value-of select="local-name()"/>=<xsl:value-of select="text()"/>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
