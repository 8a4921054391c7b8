<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/data">
<html><head><title>ზედნადები</title>
<style>body{font-family:sans-serif;font-size:12px}table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.r{text-align:right}</style></head>
<body>
<h2>ზედნადები № <xsl:value-of select="wabel_num"/></h2>
<p>თარიღი: <xsl:value-of select="date"/></p>
<p>კლიენტი: <xsl:value-of select="customer_name"/> (ს/კ <xsl:value-of select="customer_code"/>)</p>
<table>
<tr><th>№</th><th>დასახელება</th><th>კოდი</th><th>რაოდენობა</th></tr>
<xsl:for-each select="products/product">
<tr><td><xsl:value-of select="position()"/></td><td><xsl:value-of select="name"/></td><td><xsl:value-of select="code"/></td><td class="r"><xsl:value-of select="amount"/></td></tr>
</xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
