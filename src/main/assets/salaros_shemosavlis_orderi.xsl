<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/data">
<html><head><title>სალაროს შემოსავლის ორდერი</title>
<style>body{font-family:sans-serif;font-size:12px}table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.r{text-align:right}</style></head>
<body>
<xsl:for-each select="static">
<p><xsl:value-of select="company_name"/><br/>ს/კ <xsl:value-of select="company_address"/></p>
<h2>სალაროს შემოსავლის ორდერი</h2>
<table>
<tr><td>თარიღი</td><td><xsl:value-of select="create_date"/></td></tr>
<tr><td>მიღებულია</td><td><xsl:value-of select="contragent_name"/></td></tr>
<tr><td>საფუძველი</td><td><xsl:value-of select="comment"/></td></tr>
<tr><td>თანხა</td><td><b><xsl:value-of select="amount"/></b></td></tr>
<tr><td>სიტყვიერად</td><td><xsl:value-of select="full_amount"/></td></tr>
</table>
<p>თანხა მიიღო: <xsl:value-of select="staff_name"/> ____________</p>
<p>თანხა ჩააბარა: ____________</p>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
