<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/data">
<html><head><title>თანხის ამოღების რეესტრი</title>
<style>body{font-family:sans-serif;font-size:12px}table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.r{text-align:right}</style></head>
<body>
<h2>თანხის ამოღების რეესტრი</h2>
<p>დისტრიბუტორი: <xsl:value-of select="static/distributor"/><br/>პერიოდი: <xsl:value-of select="static/cur_date"/></p>
<table>
<tr><th>№</th><th>თარიღი</th><th>კლიენტი</th><th>თანხა</th></tr>
<xsl:for-each select="items/item">
<tr><td><xsl:value-of select="iter"/></td><td><xsl:value-of select="date"/></td><td><xsl:value-of select="customer"/></td><td class="r"><xsl:value-of select="amount"/></td></tr>
</xsl:for-each>
<tr><th colspan="3">სულ</th><th class="r"><xsl:value-of select="static/summ"/></th></tr>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
